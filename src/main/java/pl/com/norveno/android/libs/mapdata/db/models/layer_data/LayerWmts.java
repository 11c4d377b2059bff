package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A WMTS layer: the service address, its layer and tile matrix set, and its scale range. The tile
 * matrix template names a scale's tile matrix ({z} is the scale index); without one the index is
 * the name.
 */
@DatabaseTable(tableName = "layer_wmts")
public class LayerWmts implements LayerData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "base_url", canBeNull = false)
    private String baseUrl;
    @DatabaseField(canBeNull = false)
    private int crs;
    @DatabaseField(columnName = "wmts_layers")
    private String wmtsLayers;
    @DatabaseField(columnName = "tile_matrix_template")
    private String tileMatrixTemplate;
    @DatabaseField(columnName = "tile_matrix_set")
    private String tileMatrixSet;
    @DatabaseField(columnName = "zoom_max")
    private int zoomMax;

    @Override
    public int getId() {
        return id;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public int getCrs() {
        return crs;
    }

    public String getWmtsLayers() {
        return wmtsLayers;
    }

    public String getTileMatrixTemplate() {
        return tileMatrixTemplate;
    }

    public String getTileMatrixSet() {
        return tileMatrixSet;
    }

    public int getZoomMax() {
        return zoomMax;
    }
}
