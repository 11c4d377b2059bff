package pl.com.norveno.android.libs.mapdata.db;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.j256.ormlite.stmt.Where;

import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWms;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerWmts;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Queries of the meta database that the screens share.
 */
public final class QueryHelper {

    private QueryHelper() {
    }

    public static List<Layer> getLayersByType(MetaDatabaseHelper helper, Layer.LayerType type) throws SQLException {
        return helper.getDaoFor(Layer.class).queryForEq("type", type.toString());
    }

    /**
     * Reads the layer's data from the table of its type into the layer.
     */
    public static Layer getLayerData(MetaDatabaseHelper helper, Layer layer) throws SQLException {
        if (Layer.LayerType.GP_RASTER.toString().equals(layer.getType())) {
            layer.setData(helper.getDaoFor(LayerRasterGeoPackage.class).queryForId(layer.getLayerDataId()));
        } else if (Layer.LayerType.VECTOR.toString().equals(layer.getType())) {
            layer.setData(helper.getDaoFor(LayerVector.class).queryForId(layer.getLayerDataId()));
        } else if (Layer.LayerType.RASTER.toString().equals(layer.getType())) {
            layer.setData(helper.getDaoFor(LayerRaster.class).queryForId(layer.getLayerDataId()));
        } else if (Layer.LayerType.TMS.toString().equals(layer.getType())) {
            layer.setData(helper.getDaoFor(LayerTms.class).queryForId(layer.getLayerDataId()));
        } else if (Layer.LayerType.WMS.toString().equals(layer.getType())) {
            layer.setData(helper.getDaoFor(LayerWms.class).queryForId(layer.getLayerDataId()));
        } else if (Layer.LayerType.WMTS.toString().equals(layer.getType())) {
            layer.setData(helper.getDaoFor(LayerWmts.class).queryForId(layer.getLayerDataId()));
        }
        return layer;
    }

    /**
     * The current map's visible layers that come from tile and map services (TMS, WMS, WMTS).
     */
    public static List<MapLayer> getVisibleNonVectorNonRasterLayers(MetaDatabaseHelper helper) throws SQLException {
        List<MapLayer> layers = new ArrayList<>();
        for (MapLayer mapLayer : helper.getDaoFor(MapLayer.class).queryBuilder().orderBy("order_key", true)
                .where().eq("map_id", getCurrentMap(helper).getId()).and().eq("visible", true).query()) {
            String type = mapLayer.getLayer().getType();
            if (!Layer.LayerType.VECTOR.toString().equals(type) && !Layer.LayerType.RASTER.toString().equals(type)
                    && !Layer.LayerType.GP_RASTER.toString().equals(type)) {
                layers.add(mapLayer);
            }
        }
        return layers;
    }

    /**
     * The current map's survey (measurement) layers, in their order, with their data.
     */
    public static List<MapLayer> getMeasurementMapLayers(MetaDatabaseHelper helper) throws SQLException {
        List<MapLayer> measurementLayers = new ArrayList<>();
        for (MapLayer mapLayer : helper.getDaoFor(MapLayer.class).queryBuilder().orderBy("order_key", true)
                .where().eq("map_id", getCurrentMap(helper).getId()).query()) {
            Layer layer = getLayerData(helper, mapLayer.getLayer());
            if (layer.getData() instanceof LayerVector && ((LayerVector) layer.getData()).isEditable()) {
                measurementLayers.add(mapLayer);
            }
        }
        return measurementLayers;
    }

    /**
     * The layers of the current map's measurement layers, with their data.
     */
    public static List<Layer> getMeasurementLayersWithData(MetaDatabaseHelper helper) throws SQLException {
        List<Layer> layers = new ArrayList<>();
        for (MapLayer mapLayer : getMeasurementMapLayers(helper)) {
            layers.add(mapLayer.getLayer());
        }
        return layers;
    }

    /**
     * Sets the alterable state of the named vector layer's data, unless it is 0 (not to be
     * changed).
     */
    public static void changeLayerAlterableIfNot0(MetaDatabaseHelper helper, String layerName, int alterable) throws SQLException {
        helper.getDaoFor(LayerVector.class).executeRaw("UPDATE layer_vector SET alterable = ? WHERE alterable <> 0 AND id IN "
                + "(SELECT layer_data_id FROM layer WHERE type = ? AND name = ?)", String.valueOf(alterable),
                Layer.LayerType.VECTOR.toString(), layerName);
    }

    /**
     * The map chosen for the project, or its first public map when the choice is gone.
     */
    public static Map getCurrentMap(MetaDatabaseHelper helper) throws SQLException {
        Map map = helper.getDaoFor(Map.class).queryForId(AppProperties.getInstance().getSelectedMapId());
        if (map == null) {
            map = publicMaps(helper).queryForFirst();
        }
        return map;
    }

    /**
     * The project's maps that the user may choose (private ones left out), in their order.
     */
    public static Map getMap(MetaDatabaseHelper helper, int mapId) throws SQLException {
        return helper.getDaoFor(Map.class).queryForId(mapId);
    }

    public static List<Map> getPublicMaps(MetaDatabaseHelper helper) throws SQLException {
        return publicMaps(helper).query();
    }

    private static Where<Map, Integer> publicMaps(MetaDatabaseHelper helper) throws SQLException {
        return helper.<Map, Integer>getDaoFor(Map.class).queryBuilder().orderBy("order_key", true).where().eq("private", false);
    }

    /**
     * Makes room for a new layer of the type at the top of its group (order key 1): the map's
     * layers of that type move one place down.
     */
    public static void prepareFirstOrderKey(MetaDatabaseHelper helper, int mapId, String layerTypeName) throws SQLException {
        helper.getDaoFor(Map.class).executeRaw("UPDATE map_layer SET order_key = order_key + 1 WHERE map_id = ? AND layer_id IN "
                + "(SELECT id FROM layer WHERE type = ?)", String.valueOf(mapId), layerTypeName);
    }

    /**
     * The attribution of the map's first layer of the type, in the map's order; WMS layers carry
     * their server's. Null when there is none.
     */
    public static String getAttributionOfFirstLayerByType(MetaDatabaseHelper helper, int mapId, Layer.LayerType type) throws SQLException {
        return firstValue(helper, "SELECT s.attribution FROM map_layer ml JOIN layer l ON l.id = ml.layer_id "
                + "JOIN layer_wms w ON w.id = l.layer_data_id JOIN wms_servers s ON s.id = w.wms_server_id "
                + "WHERE ml.map_id = ? AND l.type = ? ORDER BY ml.order_key", String.valueOf(mapId), type.toString());
    }

    /**
     * The attribution of one of the map's vector layers that has one, or null.
     */
    public static String getAnyVectorLayerAttribution(MetaDatabaseHelper helper, int mapId) throws SQLException {
        return firstValue(helper, "SELECT v.attribution FROM map_layer ml JOIN layer l ON l.id = ml.layer_id "
                + "JOIN layer_vector v ON v.id = l.layer_data_id WHERE ml.map_id = ? AND l.type = ? AND v.attribution <> ''",
                String.valueOf(mapId), Layer.LayerType.VECTOR.toString());
    }

    private static String firstValue(MetaDatabaseHelper helper, String sql, String... arguments) throws SQLException {
        String[] row = helper.getDaoFor(Map.class).queryRaw(sql, arguments).getFirstResult();
        return row == null ? null : row[0];
    }
}
