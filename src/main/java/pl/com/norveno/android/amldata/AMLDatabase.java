package pl.com.norveno.android.amldata;

import android.content.Context;
import android.util.Log;

import jsqlite.Constants;
import java.util.List;

import jsqlite.Stmt;
import jsqlite.VectorDatabase;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The open vector (SpatiaLite) database of the current project, shared by the app.
 */
public class AMLDatabase extends VectorDatabase {
    private static final String TAG = AMLDatabase.class.getSimpleName();
    private static AMLDatabase instance;

    /**
     * Opens the current project's vector database, closing the one opened before.
     */
    public static synchronized void initInstance(Context context) {
        if (instance != null) {
            try {
                instance.close();
            } catch (jsqlite.Exception e) {
                Log.w(TAG, "Cannot close the previous database", e);
            }
        }
        AMLDatabase db = new AMLDatabase();
        try {
            db.open(AppProperties.getInstance().getVectorDbPath(), Constants.SQLITE_OPEN_READWRITE | Constants.SQLITE_OPEN_CREATE);
            instance = db;
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Cannot open the vector database", e);
            instance = null;
        }
    }

    public static synchronized AMLDatabase getInstance() {
        return instance;
    }

    /**
     * Deletes every record of the tables; a table that cannot be cleared is logged and skipped.
     */
    public void removeTableItems(List<String> tables) {
        for (String table : tables) {
            try {
                exec("DELETE FROM \"" + table.replace("\"", "\"\"") + "\"", null);
            } catch (jsqlite.Exception e) {
                Log.e(TAG, "Cannot clear " + table, e);
            }
        }
    }

    public int getNumberOfGeometries(String table) {
        return getNumberOfGeometries(table, null);
    }

    /**
     * The number of the table's objects with a geometry, of those the filter keeps if one is
     * given; 0 when the table cannot be read.
     */
    public int getNumberOfGeometries(String table, ExportFilterParameters params) {
        String condition = params == null ? null : params.getCondition();
        try {
            Stmt stmt = prepare("SELECT count(*) FROM \"" + table.replace("\"", "\"\"") + "\" WHERE Geometry IS NOT NULL"
                    + (condition == null ? "" : " AND " + condition));
            try {
                for (int i = 0; condition != null && i < params.getBounds().size(); i++) {
                    stmt.bind(i + 1, params.getBounds().get(i));
                }
                stmt.step();
                return stmt.column_int(0);
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Cannot count " + table, e);
            return 0;
        }
    }

    public boolean checkIfColumnExist(String table, String column) throws jsqlite.Exception {
        Stmt stmt = prepare("SELECT 1 FROM pragma_table_info(?) WHERE lower(name) = lower(?)");
        try {
            stmt.bind(1, table);
            stmt.bind(2, column);
            return stmt.step();
        } finally {
            stmt.close();
        }
    }

    public boolean checkIfDbAttached(String name) throws jsqlite.Exception {
        Stmt stmt = prepare("SELECT 1 FROM pragma_database_list WHERE lower(name) = lower(?)");
        try {
            stmt.bind(1, name);
            return stmt.step();
        } finally {
            stmt.close();
        }
    }

    /**
     * The index of the statement's column of that name, -1 when it has none.
     */
    public int findColumnIdxByNameInStmt(Stmt stmt, String columnName) throws jsqlite.Exception {
        for (int i = 0; i < stmt.column_count(); i++) {
            if (columnName.equalsIgnoreCase(stmt.column_name(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Appends the query of the table's objects whose bounds meet the box (minX, minY, maxX, maxY in
     * the map's system): the attributes and the geometry as WKT ("BGeom") in the map's system, the
     * one nearest to the centre first when asked. With transformNeeded the box is taken from the
     * map's system into the layer's, and the geometry back.
     */
    public StringBuilder getQueryForGeometryWithAttributes(String table, List<String> attributes, StringBuilder sql, MapPoint center,
                                                           String minX, String minY, String maxX, String maxY, String mapSrid,
                                                           String layerSrid, boolean transformNeeded, boolean nearestFirst) {
        String box = "BuildMbr(" + minX + ", " + minY + ", " + maxX + ", " + maxY + ", " + mapSrid + ")";
        String point = "MakePoint(" + center.x + ", " + center.y + ", " + mapSrid + ")";
        if (transformNeeded) {
            box = "Transform(" + box + ", " + layerSrid + ")";
            point = "Transform(" + point + ", " + layerSrid + ")";
        }
        sql.append("SELECT ");
        for (String attribute : attributes) {
            sql.append(attribute).append(", ");
        }
        sql.append(transformNeeded ? "AsText(Transform(Geometry, " + mapSrid + "))" : "AsText(Geometry)").append(" AS BGeom FROM ").append(table).append(" WHERE MbrIntersects(Geometry, ").append(box).append(')');
        if (nearestFirst) {
            sql.append(" ORDER BY Distance(Geometry, ").append(point).append(')');
        }
        return sql;
    }

    /**
     * The highest key of the survey layer's objects, 0 when it has none.
     */
    public long getSurveyPkuid(String table) {
        try {
            Stmt stmt = prepare("SELECT IFNULL(MAX(PK_UID), 0) FROM \"" + table.replace("\"", "\"\"") + "\"");
            try {
                return stmt.step() ? stmt.column_long(0) : 0;
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            Log.w(TAG, "Cannot read the keys of " + table, e);
            return 0;
        }
    }

    /**
     * The guid of the survey object with this key.
     */
    public String getGeometryGuid(String table, Long primaryKey) throws jsqlite.Exception {
        Stmt stmt = prepare("SELECT guid FROM \"" + table.replace("\"", "\"\"") + "\" WHERE PK_UID = ?");
        try {
            stmt.bind(1, primaryKey);
            return stmt.step() ? stmt.column_string(0) : null;
        } finally {
            stmt.close();
        }
    }

    public void removeMeasuredGeometry(String table, String guid) {
        deleteByGuid(table, guid);
    }

    /**
     * Deletes the GPS readings of the survey object.
     */
    public void removeSurveyMeta(String table, String guid) {
        deleteByGuid(table + "_meta", guid);
    }

    private void deleteByGuid(String table, String guid) {
        try {
            Stmt stmt = prepare("DELETE FROM \"" + table.replace("\"", "\"\"") + "\" WHERE guid = ?");
            try {
                stmt.bind(1, guid);
                stmt.step();
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            Log.e(TAG, "Cannot delete " + guid + " from " + table, e);
        }
    }

    /**
     * The extent of the subarea (wydz_pol) with this forest address, in the project's system, or
     * null when the map has none.
     */
    public MapExtent getSubareaExtent(String address) throws jsqlite.Exception {
        return getExtent("wydz_pol", "adr_les = ?", address);
    }

    /**
     * The extent, in the project's system, of the table's objects that the condition (with its
     * values) keeps, or of all when it is null; null when there are none.
     */
    public MapExtent getExtent(String table, String condition, String... values) throws jsqlite.Exception {
        Stmt stmt = prepare("SELECT MbrMinX(e), MbrMinY(e), MbrMaxX(e), MbrMaxY(e) FROM (SELECT Extent(Transform(Geometry, ?)) AS e "
                + "FROM \"" + table.replace("\"", "\"\"") + "\"" + (condition == null ? "" : " WHERE " + condition) + ")");
        try {
            stmt.bind(1, AppProperties.getInstance().getProjectEpsg());
            for (int i = 0; i < values.length; i++) {
                stmt.bind(i + 2, values[i]);
            }
            if (!stmt.step() || stmt.column_string(0) == null) {
                return null;
            }
            return new MapExtent(stmt.column_double(0), stmt.column_double(1), stmt.column_double(2), stmt.column_double(3));
        } finally {
            stmt.close();
        }
    }

    /**
     * The proj4 definition that the database's spatial_ref_sys gives the system, or null.
     */
    public String getProj4StringFor(int srid) {
        try {
            Stmt stmt = prepare("SELECT proj4text FROM spatial_ref_sys WHERE srid = ?");
            try {
                stmt.bind(1, srid);
                return stmt.step() ? stmt.column_string(0) : null;
            } finally {
                stmt.close();
            }
        } catch (jsqlite.Exception e) {
            Log.w(TAG, "Cannot read the definition of " + srid, e);
            return null;
        }
    }
}
