package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.WmsServer;

/**
 * A layer of a WMS server: the server, the system asked for, the server's layers and image format.
 */
@DatabaseTable(tableName = "layer_wms")
public class LayerWms implements LayerData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "wms_server_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private WmsServer server;
    @DatabaseField(canBeNull = false)
    private int crs;
    @DatabaseField(columnName = "wms_layers")
    private String wmsLayers;
    @DatabaseField(columnName = "img_format")
    private String imgFormat;
    @DatabaseField(columnName = "style_list")
    private String styleList;

    @Override
    public int getId() {
        return id;
    }

    public WmsServer getServer() {
        return server;
    }

    public int getCrs() {
        return crs;
    }

    public String getWmsLayers() {
        return wmsLayers;
    }

    /**
     * The layer's image format, or the server's when the layer names none.
     */
    public String getImgFormat() {
        return imgFormat != null ? imgFormat : server.getImgFormat();
    }

    public String getStyleList() {
        return styleList;
    }
}
