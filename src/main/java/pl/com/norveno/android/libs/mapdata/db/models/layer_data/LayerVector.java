/*
 * Maps one row of layer_vector, which describes a table in the vector database: its reference
 * system, its kind of geometry, and whether it can be surveyed. The geometry kind is stored as a
 * string and the read-only flag as a boolean; getLayerVectorType and getSurveyWriteMode turn them
 * back into enums. The attribute rows come through a foreign collection that ORMLite fills with
 * the layer_vector_attribute rows that point here.
 */
package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A vector table of the project's vector database: its reference system and kind of geometry.
 * Editable ones are survey layers.
 */
@DatabaseTable(tableName = "layer_vector")
public class LayerVector implements LayerData {
    /**
     * Whether a survey layer's measurements may be changed.
     */
    public enum SurveyWriteMode {
        READ_WRITE,
        READ_ONLY
    }

    public enum LayerVectorType {
        POINT,
        LINE,
        POLYGON
    }

    @DatabaseField(generatedId = true)
    private int id;
    @DatabaseField(canBeNull = false)
    private int crs;
    @DatabaseField(columnName = "data_table_name", canBeNull = false)
    private String dataTableName;
    @DatabaseField(columnName = "geometry_type")
    private String geometryType;
    @DatabaseField
    private boolean editable;
    @DatabaseField(columnName = "survey_read_only")
    private boolean surveyReadOnly;
    /**
     * The column is boxed so that it can hold null.
     */
    @DatabaseField(columnName = "sync_date")
    private Long syncDate;
    @DatabaseField
    private int alterable;
    /**
     * Rows are matched through the layerVector field of LayerVectorAttribute. The collection stays
     * null on an object built with a constructor instead of read through a DAO.
     */
    @ForeignCollectionField(foreignFieldName = "layerVector")
    private ForeignCollection<LayerVectorAttribute> attributes;

    public LayerVector() {
    }

    public LayerVector(int crs, String dataTableName, LayerVectorType type, boolean editable, boolean surveyReadOnly, int alterable) {
        this.crs = crs;
        this.dataTableName = dataTableName;
        // The type is stored by its enum name; for example POLYGON becomes "POLYGON", which
        // getLayerVectorType parses back.
        this.geometryType = type.name();
        this.editable = editable;
        this.surveyReadOnly = surveyReadOnly;
        this.alterable = alterable;
    }

    @Override
    public int getId() {
        return id;
    }

    public int getCrs() {
        return crs;
    }

    public String getDataTableName() {
        return dataTableName;
    }

    public LayerVectorType getLayerVectorType() {
        // A null column gives null. Any text that is not a constant name makes valueOf throw
        // IllegalArgumentException.
        return geometryType == null ? null : LayerVectorType.valueOf(geometryType);
    }

    public boolean isEditable() {
        return editable;
    }

    public SurveyWriteMode getSurveyWriteMode() {
        return surveyReadOnly ? SurveyWriteMode.READ_ONLY : SurveyWriteMode.READ_WRITE;
    }

    public ForeignCollection<LayerVectorAttribute> getAttributes() {
        return attributes;
    }
}
