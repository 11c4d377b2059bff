package pl.com.norveno.android.libs.mapdata.db.models.layer_data;

import java.util.Arrays;

/**
 * The kinds of a survey layer's columns. The general ones every survey layer has, under their
 * default names; the geometry ones are the layer's "Geometry" column.
 */
public enum LayerVectorAttributeType {
    UUID("guid", "TEXT UNIQUE", false),
    ADD_DATE("add_date", "TEXT", false),
    MOD_DATE("mod_date", "TEXT", false),
    USER_NAME("user_name", "TEXT", false),
    SURVEY_TYPE("surveytype", "TEXT", false),
    HASH("hash", "TEXT", false),
    STRING(null, "TEXT", true),
    INTEGER(null, "INTEGER", true),
    DOUBLE(null, "REAL", true),
    DATE(null, "TEXT", true),
    PHOTO("photo", "TEXT", true),
    MOVIE("movie", "TEXT", true),
    RECORD("record", "TEXT", true),
    POINT("Geometry", "POINT", false),
    MULTILINESTRING("Geometry", "MULTILINESTRING", false),
    MULTIPOLYGON("Geometry", "MULTIPOLYGON", false);

    public final String defaultName;
    final String dbType;
    /**
     * Whether the survey form shows the attribute for the user to fill.
     */
    public final boolean visible;

    LayerVectorAttributeType(String defaultName, String dbType, boolean visible) {
        this.defaultName = defaultName;
        this.dbType = dbType;
        this.visible = visible;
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
