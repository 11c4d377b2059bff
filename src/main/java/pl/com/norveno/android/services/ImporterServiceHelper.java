/*
 * Turns an imported vector table into meta-database records. The two VectorDatabase overloads read
 * the table's attributes, may merge a survey XML definition into them, and choose the CRS. The
 * last overload writes a LayerVector with its attributes, a Layer pointing to it, and a MapLayer
 * on the current map whose style comes from an SLD file or is a new simple one. Calls run down the
 * overloads in order, the shortest one setting alterable to 1.
 */
package pl.com.norveno.android.services;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.List;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.dataimport.LayerAttributeExtractor;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.FastXmlMetaSurveyParser;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.LayerMetaSurveyData;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.sld.SldHelper;

/**
 * Writes an imported vector table into the meta database: its layer data with the attributes, a
 * layer and the layer on top of the current map's vector layers, with the style of the .sld file
 * beside the import or a new simple one.
 */
public final class ImporterServiceHelper {

    /**
     * Only static methods; no instances.
     */
    private ImporterServiceHelper() {
    }

    /**
     * Same as the full overload, with alterable fixed at 1.
     */
    public static void createVectorMetabaseEntries(VectorDatabase db, String tableName, String layerName, boolean isEditable,
                                                   boolean importAsReadOnly, int epsg, MetaDatabaseHelper helper,
                                                   File structureDefinitionFile, File styleDefinitionFile,
                                                   boolean ignoreXmlDefinition) throws SQLException, jsqlite.Exception {
        createVectorMetabaseEntries(db, tableName, layerName, isEditable, importAsReadOnly, epsg, helper,
                structureDefinitionFile, styleDefinitionFile, ignoreXmlDefinition, 1);
    }

    /**
     * @param epsg the reference system of the source; a survey layer is stored in the project's
     */
    public static void createVectorMetabaseEntries(VectorDatabase db, String tableName, String layerName, boolean isEditable,
                                                   boolean importAsReadOnly, int epsg, MetaDatabaseHelper helper,
                                                   File structureDefinitionFile, File styleDefinitionFile,
                                                   boolean ignoreXmlDefinition, int alterable) throws SQLException, jsqlite.Exception {
        // Attributes are read from the table's actual columns, the geometry column included.
        List<LayerVectorAttribute> attributes = new LayerAttributeExtractor().getVectorLayerAttributes(tableName, db, false);
        // The definition is read only when not ignored. When parse gives null, the attributes stay
        // as extracted.
        LayerMetaSurveyData definition = ignoreXmlDefinition ? null : FastXmlMetaSurveyParser.parse(structureDefinitionFile, false);
        if (definition != null) {
            definition.applyTo(attributes);
        }
        // An editable layer is recorded in the project's EPSG and any other layer in the source
        // EPSG. For example, with source 4326 and project 2180, an editable layer is stored as
        // 2180 and a read-only one as 4326.
        createVectorMetabaseEntries(helper, tableName, layerName, isEditable ? AppProperties.getInstance().getProjectEpsg() : epsg,
                isEditable, importAsReadOnly, alterable, attributes, styleDefinitionFile);
    }

    /**
     * Writes the layer with these attributes, the geometry one included, in the reference system
     * given.
     */
    public static void createVectorMetabaseEntries(MetaDatabaseHelper helper, String tableName, String layerName, int crs,
                                                   boolean isEditable, boolean importAsReadOnly, int alterable,
                                                   List<LayerVectorAttribute> attributes, File styleDefinitionFile) throws SQLException {
        // POLYGON is the default. A POINT attribute or a MULTILINESTRING attribute overrides it,
        // and with several geometry attributes the last one wins. DxfImporter's MULTILINESTRING
        // column, for example, gives LINE.
        LayerVector.LayerVectorType type = LayerVector.LayerVectorType.POLYGON;
        for (LayerVectorAttribute attribute : attributes) {
            if (attribute.getTypeEnum() == LayerVectorAttributeType.POINT) {
                type = LayerVector.LayerVectorType.POINT;
            } else if (attribute.getTypeEnum() == LayerVectorAttributeType.MULTILINESTRING) {
                type = LayerVector.LayerVectorType.LINE;
            }
        }
        LayerVector layerVector = new LayerVector(crs, tableName, type, isEditable, importAsReadOnly, alterable);
        // Created before its attributes and the layer, because both are given this record: the
        // attributes through setLayerVector and the layer through getId.
        helper.getDaoFor(LayerVector.class).create(layerVector);
        for (LayerVectorAttribute attribute : attributes) {
            attribute.setLayerVector(layerVector);
            helper.getDaoFor(LayerVectorAttribute.class).create(attribute);
        }

        // The layer record points to the vector data by its id and is named after the table.
        Layer layer = new Layer(Layer.LayerType.VECTOR, layerVector.getId(), tableName);
        helper.getDaoFor(Layer.class).create(layer);
        Map map = QueryHelper.getCurrentMap(helper);
        // Called for the current map's vector layers before the new map layer takes order key 1.
        QueryHelper.prepareFirstOrderKey(helper, map.getId(), Layer.LayerType.VECTOR.toString());
        MapLayer mapLayer = new MapLayer();
        mapLayer.setMap(map);
        mapLayer.setName(layerName);
        // The new map layer takes order key 1, and its shown name is layerName, not the table
        // name.
        mapLayer.setOrderKey(1);
        mapLayer.setLayer(layer);
        // The style is created first because the map layer refers to it.
        mapLayer.setStyle(createStyle(helper, styleDefinitionFile, type));
        helper.getDaoFor(MapLayer.class).create(mapLayer);
    }

    /**
     * An SLD file's style is preferred. When it gives null, a simple style for the geometry type
     * is made. An IOException is rethrown as SQLException so callers deal with one exception type.
     */
    private static Style createStyle(MetaDatabaseHelper helper, File styleDefinitionFile, LayerVector.LayerVectorType type)
            throws SQLException {
        Style style = SldHelper.createStyleFromSldFile(helper, styleDefinitionFile);
        if (style != null) {
            return style;
        }
        try {
            return SldHelper.createSimpleStyleForLayer(type, helper);
        } catch (IOException e) {
            throw new SQLException("Cannot write the style", e);
        }
    }
}
