package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A tile service layer: the address template of its tiles ({z}, {x}, {y}) and its scale range.
 */
@DatabaseTable(tableName = "layer_tms")
public class LayerTms implements LayerData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "base_url", canBeNull = false)
    private String baseUrl;
    @DatabaseField(canBeNull = false)
    private int crs;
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

    public int getZoomMax() {
        return zoomMax;
    }
}
