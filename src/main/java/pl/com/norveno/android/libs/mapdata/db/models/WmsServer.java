/*
 * Maps one row of wms_servers. Only the id, URL, version and image format can be read here; the
 * name is stored but has no getter.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A WMS server the layers ask for maps: its address, protocol version and image format.
 */
@DatabaseTable(tableName = "wms_servers")
public class WmsServer {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private String name;
    @DatabaseField(canBeNull = false)
    private String url;
    @DatabaseField(canBeNull = false)
    private String version;
    /**
     * Unlike the other columns, this one may be null. LayerWms.getImgFormat uses this value when
     * the layer's own format is null.
     */
    @DatabaseField(columnName = "img_format")
    private String imgFormat;

    public int getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getVersion() {
        return version;
    }

    public String getImgFormat() {
        return imgFormat;
    }
}
