package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * A raster table of one of the project's raster databases: its reference system, extent and
 * the index of the database file that holds it.
 */
@DatabaseTable(tableName = "layer_raster")
public class LayerRaster implements LayerData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private int crs;
    @DatabaseField(columnName = "data_table_name", canBeNull = false)
    private String dataTableName;
    @DatabaseField(columnName = "data_extent", canBeNull = false)
    private String dataExtent;
    @DatabaseField(columnName = "db_index", canBeNull = false)
    private int dbIndex;

    @Override
    public int getId() {
        return id;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public void setDataTableName(String dataTableName) {
        this.dataTableName = dataTableName;
    }

    public String getDataExtent() {
        return dataExtent;
    }

    public void setDataExtent(String dataExtent) {
        this.dataExtent = dataExtent;
    }

    public void setDbIndex(int dbIndex) {
        this.dbIndex = dbIndex;
    }

    /**
     * Stores the layer row that points at this data.
     */
    public Layer createCorespondingLayer(MetaDatabaseHelper helper, String name) throws SQLException {
        Layer layer = new Layer(Layer.LayerType.RASTER, id, name);
        helper.getDaoFor(Layer.class).create(layer);
        layer.setData(this);
        return layer;
    }
}
