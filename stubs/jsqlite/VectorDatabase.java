/*
 * Replacement for the jsqlite binding's vector database: the project's SpatiaLite file, with the table, transaction,
 * attached database and shapefile calls the app makes, done for real with SpatiaLite's SQL (VirtualShape for
 * shapefiles).
 */
package jsqlite;

import java.io.File;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Locale;

public class VectorDatabase extends Database {
    private static final String GEOMETRY = "Geometry";

    public void openOrCreate(String filename, int mode) throws Exception {
        open(filename, mode | Constants.SQLITE_OPEN_CREATE);
    }

    public boolean table_exists(String table) throws SQLException {
        try {
            Stmt stmt = prepare("SELECT 1 FROM sqlite_master WHERE type = 'table' AND lower(name) = lower(?)");
            try {
                stmt.bind(1, table);
                return stmt.step();
            } finally {
                stmt.close();
            }
        } catch (Exception e) {
            throw new SQLException(e.getMessage(), e);
        }
    }

    public void beginTransaction() throws Exception {
        exec("BEGIN", null);
    }

    public void commitTransaction() throws Exception {
        exec("COMMIT", null);
    }

    public void rollbackTransaction() throws Exception {
        exec("ROLLBACK", null);
    }

    /**
     * Attaches the database file under the schema name "other".
     */
    public void attach_other_db(String path) throws Exception {
        execute("ATTACH DATABASE ? AS other", path);
    }

    public void detach_other_db() throws Exception {
        exec("DETACH DATABASE other", null);
    }

    /**
     * Copies the rows of the attached database's table into the same table here: the columns are
     * filled from the select expressions, in order.
     */
    public void copy_table_from_attached_db(String table, String columns, String selectExpressions) throws Exception {
        exec("INSERT INTO main." + table + " (" + columns + ") SELECT " + selectExpressions + " FROM other." + table, null);
    }

    /**
     * The table that keeps the GPS readings of each surveyed object's vertices.
     */
    public void createSurveyMetaTable(String table) throws Exception {
        exec("CREATE TABLE IF NOT EXISTS " + table + "_meta (guid TEXT NOT NULL, vector_idx INTEGER, survey_method TEXT, "
                + "height_amsl REAL, height_geoid REAL, x_project REAL, y_project REAL, longitude REAL, latitude REAL, "
                + "pdop REAL, hrms REAL, vrms REAL, fixed_sats INTEGER, gps_status INTEGER)", null);
    }

    /**
     * Drops the table, if there is one, with its geometry column's registration and spatial index.
     */
    public void drop_geometry_table(String table, String geometryColumn) throws Exception {
        execute("SELECT DropTable(NULL, ?, 1)", table);
    }

    /**
     * Loads the shapefile into a new spatial table of the given reference system, with the
     * dBASE columns as they are; lines and polygons are stored as multi-geometries. The two flags are not used here.
     */
    public boolean importShapefile(File shpFile, String table, int epsg, String encoding, boolean editable,
                                   boolean alterable) throws Exception {
        openVirtualShape(shpFile, epsg, encoding);
        try {
            String type = firstGeometryType();
            if (type == null) {
                return false;
            }
            exec("CREATE TABLE " + table + " (" + virtualShapeColumns() + ")", null);
            exec("INSERT INTO " + table + " SELECT * FROM temp.shp_import", null);
            if (!type.equals("POINT")) {
                type = type.startsWith("MULTI") ? type : "MULTI" + type;
                exec("UPDATE " + table + " SET Geometry = CastToMulti(Geometry)", null);
            }
            execute("SELECT RecoverGeometryColumn(?, ?, ?, ?, 'XY')", table, GEOMETRY, epsg, type);
            execute("SELECT CreateSpatialIndex(?, ?)", table, GEOMETRY);
            return true;
        } finally {
            exec("DROP TABLE temp.shp_import", null);
        }
    }

    /**
     * Opens the shapefile as the temporary virtual table shp_import.
     */
    public void openVirtualShape(File shpFile, int epsg, String encoding) throws Exception {
        if (encoding == null || !Charset.isSupported(encoding)) {
            throw new EncodingException();
        }
        String base = shpFile.getPath().replaceAll("(?i)\\.shp$", "");
        for (String extension : new String[]{".shp", ".shx", ".dbf"}) {
            if (!new File(base + extension).isFile()) {
                throw new InvalidShapeException();
            }
        }
        exec("CREATE VIRTUAL TABLE temp.shp_import USING VirtualShape(" + literal(base) + ", " + literal(encoding) + ", " + epsg + ")", null);
    }

    /**
     * The columns of the shapefile with their declared types, so text keeps its dBASE width.
     */
    private String virtualShapeColumns() throws Exception {
        StringBuilder columns = new StringBuilder();
        Stmt info = prepare("PRAGMA temp.table_info(shp_import)");
        try {
            while (info.step()) {
                columns.append(columns.length() > 0 ? ", " : "").append('"').append(info.column_string(1)).append("\" ")
                        .append(info.column_string(2));
            }
        } finally {
            info.close();
        }
        return columns.toString();
    }

    private String firstGeometryType() throws Exception {
        TableResult result = new TableResult(1);
        exec("SELECT GeometryType(Geometry) FROM temp.shp_import WHERE GeometryType(Geometry) IS NOT NULL LIMIT 1", result);
        if (result.rows.isEmpty() || result.rows.firstElement()[0] == null) {
            return null;
        }
        return result.rows.firstElement()[0].split(" ")[0];
    }

    /**
     * A name that SQLite takes as a table name without quotes: lower case, other characters than
     * letters, digits and underscores as underscores, and a "v" before a leading digit.
     */
    public static String getNormalizedTableName(String name) {
        String normalized = name.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9_]", "_");
        return normalized.matches("\\d.*") ? "v" + normalized : normalized;
    }

    /**
     * Runs the statement with the values (texts and whole numbers) bound to its parameters.
     */
    private void execute(String sql, Object... values) throws Exception {
        Stmt stmt = prepare(sql);
        try {
            for (int i = 0; i < values.length; i++) {
                if (values[i] instanceof Integer) {
                    stmt.bind(i + 1, (Integer) values[i]);
                } else {
                    stmt.bind(i + 1, (String) values[i]);
                }
            }
            stmt.step();
        } finally {
            stmt.close();
        }
    }

    /**
     * A quoted text for the arguments of a virtual table's module, which take no parameters.
     */
    static String literal(String value) {
        return "'" + value.replace("'", "''") + "'";
    }
}
