package pl.com.norveno.android.libs.mapdata.dataimport;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;

/**
 * Reads a vector table's columns as survey layer attributes: the general columns by their names,
 * the geometry column by its registered type, the others by their declared SQL type.
 */
public class LayerAttributeExtractor {
    /**
     * The greatest width of a dBASE text field, for text columns declared without one.
     */
    private static final int DEFAULT_TEXT_LENGTH = 254;
    /**
     * Group 1 holds the length of CHAR or VARCHAR, and group 2 the length of TEXT.
     */
    private static final Pattern TEXT_LENGTH = Pattern.compile("(?:VAR)?CHAR\\s*\\((\\d+)\\)|TEXT\\s*\\((\\d+)\\)");

    /**
     * @param withPrimaryKey whether the table's own key (PK_UID, or PKUID from a shapefile) is
     *                       one of the attributes
     */
    public List<LayerVectorAttribute> getVectorLayerAttributes(String table, VectorDatabase db, boolean withPrimaryKey) throws jsqlite.Exception {
        LayerVectorAttributeType geometryType = null;
        String geometryColumn = null;
        // The name is matched in lower case. With no row, geometryColumn stays null, and
        // equalsIgnoreCase(null) is false for every column.
        Stmt geometry = db.prepare("SELECT f_geometry_column, geometry_type FROM geometry_columns WHERE f_table_name = lower(?)");
        try {
            geometry.bind(1, table);
            if (geometry.step()) {
                geometryColumn = geometry.column_string(0);
                // Dropping the thousands removes the Z, M or ZM offset, so 3006 gives 6 and then
                // MULTIPOLYGON.
                geometryType = toGeometryType(geometry.column_int(1) % 1000);
            }
        } finally {
            geometry.close();
        }

        List<LayerVectorAttribute> attributes = new ArrayList<>();
        Stmt info = db.prepare("PRAGMA table_info(" + table + ")");
        try {
            while (info.step()) {
                String column = info.column_string(1);
                // SQLite allows a column with no declared type; "" then falls through to STRING.
                String declared = info.column_string(2) == null ? "" : info.column_string(2).toUpperCase(Locale.ENGLISH);
                // Column 5 is the column's position in the primary key, or 0 when it is not part
                // of it.
                if (!withPrimaryKey && (info.column_int(5) > 0 || column.equalsIgnoreCase("PKUID"))) {
                    continue;
                }
                // The geometry column takes its registered type, whatever type it declares.
                LayerVectorAttributeType type = column.equalsIgnoreCase(geometryColumn) ? geometryType : typeOf(column, declared);
                attributes.add(new LayerVectorAttribute(column, column, type, type == LayerVectorAttributeType.STRING ? textLength(declared) : 0));
            }
        } finally {
            info.close();
        }
        return attributes;
    }

    /**
     * Point types (1 and 4) map to POINT and line types (2 and 5) to MULTILINESTRING; every other
     * code, polygons included, gives MULTIPOLYGON.
     */
    private static LayerVectorAttributeType toGeometryType(int code) {
        switch (code) {
            case 1:
            case 4:
                return LayerVectorAttributeType.POINT;
            case 2:
            case 5:
                return LayerVectorAttributeType.MULTILINESTRING;
            default:
                return LayerVectorAttributeType.MULTIPOLYGON;
        }
    }

    private static LayerVectorAttributeType typeOf(String column, String declared) {
        // A type known by the column name wins over the declared SQL type.
        LayerVectorAttributeType general = LayerVectorAttributeType.getGeneralType(column);
        if (general != null) {
            return general;
        }
        // Only a declared type starting with "INT" counts here; "BIGINT" falls through to STRING.
        if (declared.startsWith("INT")) {
            return LayerVectorAttributeType.INTEGER;
        }
        if (declared.startsWith("REAL") || declared.startsWith("DOUBLE") || declared.startsWith("FLOAT")) {
            return LayerVectorAttributeType.DOUBLE;
        }
        return LayerVectorAttributeType.STRING;
    }

    /**
     * "VARCHAR(40)" gives 40 from group 1, while "TEXT" with no width gives 254.
     */
    private static int textLength(String declared) {
        Matcher matcher = TEXT_LENGTH.matcher(declared);
        if (!matcher.find()) {
            return DEFAULT_TEXT_LENGTH;
        }
        return Integer.parseInt(matcher.group(1) != null ? matcher.group(1) : matcher.group(2));
    }
}
