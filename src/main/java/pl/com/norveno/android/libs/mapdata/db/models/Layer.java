/*
 * ORMLite mapping of a layer row, naming its kind and its data row, with the data object attached
 * after reading.
 */
package pl.com.norveno.android.libs.mapdata.db.models;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;

/**
 * A layer the maps may show: its type names the table of its data, layer_data_id the row there.
 */
@DatabaseTable(tableName = "layer")
public class Layer {
    /**
     * Stored by constant name in type, so renaming a constant changes what new rows hold but not
     * rows already stored.
     */
    public enum LayerType {
        TMS,
        WMS,
        WMTS,
        RASTER,
        GP_RASTER,
        VECTOR
    }

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(columnName = "layer_data_id")
    private int layerDataId;
    @DatabaseField(canBeNull = false)
    private String type;
    @DatabaseField(canBeNull = false)
    private String name;
    /**
     * Set true by the three-argument constructor; rows read from the table take the column's
     * value.
     */
    @DatabaseField
    private boolean alterable;

    /**
     * Not a column, so never stored; null until setData fills it.
     */
    private LayerData data;

    public Layer() {
    }

    public Layer(LayerType type, int layerDataId, String name) {
        // Keeps the enum's name, e.g. LayerType.WMTS gives "WMTS".
        this.type = type.toString();
        this.layerDataId = layerDataId;
        this.name = name;
        this.alterable = true;
    }

    public int getId() {
        return id;
    }

    public int getLayerDataId() {
        return layerDataId;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /**
     * The layer's data, once QueryHelper.getLayerData has read it.
     */
    public LayerData getData() {
        return data;
    }

    public void setData(LayerData data) {
        this.data = data;
    }
}
