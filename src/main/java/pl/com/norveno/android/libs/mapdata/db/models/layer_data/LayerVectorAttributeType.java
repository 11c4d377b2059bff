package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.Arrays;

/**
 * The kinds of a survey layer's columns. The general ones every survey layer has, under their
 * default names; the geometry ones are the layer's "Geometry" column.
 */
public enum LayerVectorAttributeType {
    UUID("guid", "TEXT UNIQUE"),
    ADD_DATE("add_date", "TEXT"),
    MOD_DATE("mod_date", "TEXT"),
    USER_NAME("user_name", "TEXT"),
    SURVEY_TYPE("surveytype", "TEXT"),
    HASH("hash", "TEXT"),
    STRING(null, "TEXT"),
    INTEGER(null, "INTEGER"),
    DOUBLE(null, "REAL"),
    DATE(null, "TEXT"),
    PHOTO(null, "TEXT"),
    MOVIE(null, "TEXT"),
    RECORD(null, "TEXT"),
    POINT("Geometry", "POINT"),
    MULTILINESTRING("Geometry", "MULTILINESTRING"),
    MULTIPOLYGON("Geometry", "MULTIPOLYGON");

    public final String defaultName;
    final String dbType;

    LayerVectorAttributeType(String defaultName, String dbType) {
        this.defaultName = defaultName;
        this.dbType = dbType;
    }

    public static boolean isGeometryAttribute(LayerVectorAttributeType type) {
        return type == POINT || type == MULTILINESTRING || type == MULTIPOLYGON;
    }

    public static boolean isMultimediaAttribute(LayerVectorAttributeType type) {
        return type == PHOTO || type == MOVIE || type == RECORD;
    }

    /**
     * Whether the attribute is one of the general columns (guid, dates, user, survey type, hash).
     */
    public static boolean isGeneralAttribute(LayerVectorAttribute attribute) {
        return getGeneralType(attribute.getColumnName()) != null;
    }

    /**
     * The general types, in the order of their columns.
     */
    public static LayerVectorAttributeType[] generalTypes() {
        return Arrays.copyOf(values(), HASH.ordinal() + 1);
    }

    /**
     * The general type whose column has this name, or null.
     */
    public static LayerVectorAttributeType getGeneralType(String columnName) {
        for (LayerVectorAttributeType type : generalTypes()) {
            if (type.defaultName.equalsIgnoreCase(columnName)) {
                return type;
            }
        }
        return null;
    }
}
