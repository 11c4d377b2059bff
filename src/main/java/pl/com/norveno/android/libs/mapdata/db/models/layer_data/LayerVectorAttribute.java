/*
 * Maps one row of layer_vector_attribute: one column of a vector layer's table, tied to its
 * LayerVector by layer_vector_id. The type is kept as the name of a LayerVectorAttributeType
 * constant; getType returns the raw text and getTypeEnum returns the constant.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * One column of a survey layer: its name in the table, the name shown, its type and, for text,
 * its greatest length.
 */
@DatabaseTable(tableName = "layer_vector_attribute")
public class LayerVectorAttribute {
    @DatabaseField(generatedId = true)
    private int id;
    /**
     * This field is not auto-refreshed, so a row read on its own carries a LayerVector with only
     * its id set.
     */
    @DatabaseField(columnName = "layer_vector_id", foreign = true, canBeNull = false)
    private LayerVector layerVector;
    @DatabaseField(columnName = "column_name", canBeNull = false)
    private String columnName;
    @DatabaseField
    private String name;
    @DatabaseField(canBeNull = false)
    private String type;
    @DatabaseField
    private int length;

    public LayerVectorAttribute() {
    }

    public LayerVectorAttribute(String columnName, String name, LayerVectorAttributeType type, int length) {
        this.columnName = columnName;
        this.name = name;
        this.type = type.name();
        this.length = length;
    }

    /**
     * Call this before the row is created, because layer_vector_id may not be null.
     */
    public void setLayerVector(LayerVector layerVector) {
        this.layerVector = layerVector;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public LayerVectorAttributeType getTypeEnum() {
        return LayerVectorAttributeType.valueOf(type);
    }

    public int getLength() {
        return length;
    }
}
