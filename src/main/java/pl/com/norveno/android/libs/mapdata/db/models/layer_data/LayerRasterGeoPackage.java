/*
 * Maps one row of layer_raster_geo_package, the data behind a GP_RASTER layer: which tile table to
 * read, in which reference system, and over what extent. The row points at its GeoPackage record,
 * which is loaded with it through foreignAutoRefresh. A caller fills the fields, stores the row,
 * and then calls createCorespondingLayer to add the Layer row that refers to this one by id.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;

/**
 * A raster (tiles) table of a GeoPackage: its reference system and extent.
 */
@DatabaseTable(tableName = "layer_raster_geo_package")
public class LayerRasterGeoPackage implements LayerData {
    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private int crs;
    @DatabaseField(columnName = "data_table_name", canBeNull = false)
    private String dataTableName;
    @DatabaseField(columnName = "data_extent", canBeNull = false)
    private String dataExtent;
    @DatabaseField(columnName = "db_id", foreign = true, foreignAutoRefresh = true, canBeNull = false)
    private GeoPackage db;

    @Override
    public int getId() {
        return id;
    }

    public int getCrs() {
        return crs;
    }

    public void setCrs(int crs) {
        this.crs = crs;
    }

    public String getDataTableName() {
        return dataTableName;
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

    public GeoPackage getDb() {
        return db;
    }

    public void setDb(GeoPackage db) {
        this.db = db;
    }

    /**
     * Stores the layer row that points at this data.
     */
    public Layer createCorespondingLayer(MetaDatabaseHelper helper, String name) throws SQLException {
        // This uses the row's generated id, so the row must be stored first. Before that the id is
        // still 0, and the layer would point at no data.
        Layer layer = new Layer(Layer.LayerType.GP_RASTER, id, name);
        helper.getDaoFor(Layer.class).create(layer);
        layer.setData(this);
        return layer;
    }
}
