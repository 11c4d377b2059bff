/*
 * Works in two stores. Metadata rows go through the helper's DAOs, and data tables through the
 * shared AMLDatabase, which must already be open when removeData is true.
 */
package pl.com.norveno.android.amldata;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;

/**
 * Removes a vector layer from the project: from every map, with its style, layer rows and
 * attributes, and if asked its table and GPS readings table from the vector database.
 */
public class LayerRemover {

    public void removeVectorLayer(MetaDatabaseHelper helper, MapLayer mapLayer, boolean removeData) throws SQLException {
        // Loads the full layer, so its vector data and attribute list are at hand for the deletes
        // below.
        Layer layer = QueryHelper.getLayerData(helper, mapLayer.getLayer());
        LayerVector layerVector = (LayerVector) layer.getData();
        // Removes each map placement of the layer, deleting its style first.
        for (MapLayer onMap : helper.getDaoFor(MapLayer.class).queryForEq("layer_id", layer.getId())) {
            if (onMap.getStyle() != null) {
                helper.getDaoFor(Style.class).delete(onMap.getStyle());
            }
            helper.getDaoFor(MapLayer.class).delete(onMap);
        }
        // Children before parents: attributes, then the vector data, then the layer itself.
        helper.getDaoFor(LayerVectorAttribute.class).delete(layerVector.getAttributes());
        helper.getDaoFor(LayerVector.class).delete(layerVector);
        helper.getDaoFor(Layer.class).delete(layer);
        if (removeData) {
            try {
                // Runs only after the metadata rows are gone; a jsqlite failure is rethrown as
                // java.sql.SQLException to fit the method's signature.
                AMLDatabase.getInstance().drop_geometry_table(layerVector.getDataTableName(), "Geometry");
                AMLDatabase.getInstance().exec("DROP TABLE IF EXISTS \"" + layerVector.getDataTableName() + "_meta\"", null);
            } catch (jsqlite.Exception e) {
                throw new SQLException(e);
            }
        }
    }
}
