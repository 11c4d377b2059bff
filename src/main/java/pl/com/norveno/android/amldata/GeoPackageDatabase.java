/*
 * Wraps one read-only Android SQLiteDatabase opened on a GeoPackage file and reads its catalogue
 * tables into model objects and extents. openDb must run before any query, because every reader
 * uses the db field. closeDb releases the handle and sets it back to null, so a second close does
 * nothing. Each query closes its cursor through try-with-resources, and each row reader copies
 * columns in the order of its SELECT list.
 */
package pl.com.norveno.android.amldata;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgSpatialRefSys;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;

/**
 * Reads a GeoPackage file (an SQLite database of the OGC layout).
 */
public class GeoPackageDatabase {
    /**
     * Null before openDb and after closeDb; openDb sets it even when its check then fails, and the
     * catch there clears it again.
     */
    private SQLiteDatabase db;

    /**
     * Opens the file read-only; a file that is no GeoPackage (no database, or no gpkg_contents)
     * fails here with an SQLiteException.
     */
    public void openDb(String path) {
        db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
        try {
            // Probe query: a file without a gpkg_contents table throws here, before any caller
            // reads from it.
            DatabaseUtils.longForQuery(db, "SELECT count(*) FROM gpkg_contents", null);
        } catch (RuntimeException e) {
            // Closes the handle opened above so a rejected file is not left open, then rethrows
            // the same exception.
            closeDb();
            throw e;
        }
    }

    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    public List<GpkgContents> getAllContents() {
        List<GpkgContents> contents = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT table_name, data_type, srs_id FROM gpkg_contents", null)) {
            while (c.moveToNext()) {
                GpkgContents row = new GpkgContents();
                row.tableName = c.getString(0);
                row.dataType = c.getString(1);
                // srs_id may be NULL in gpkg_contents, so a NULL becomes a null Integer rather
                // than 0.
                row.srsId = c.isNull(2) ? null : c.getInt(2);
                contents.add(row);
            }
        }
        return contents;
    }

    public List<GpkgTileMatrixSet> getAllTileMatrixSets() {
        List<GpkgTileMatrixSet> sets = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT table_name, srs_id, min_x, min_y, max_x, max_y FROM gpkg_tile_matrix_set", null)) {
            while (c.moveToNext()) {
                GpkgTileMatrixSet row = new GpkgTileMatrixSet();
                row.tableName = c.getString(0);
                row.srsId = c.getInt(1);
                row.minX = c.getDouble(2);
                row.minY = c.getDouble(3);
                row.maxX = c.getDouble(4);
                row.maxY = c.getDouble(5);
                sets.add(row);
            }
        }
        return sets;
    }

    /**
     * The reference system of that id, or null.
     */
    public GpkgSpatialRefSys getSpatialRefSys(Integer srsId) {
        // The id is bound as text, e.g. 4326 is passed as "4326".
        try (Cursor c = db.rawQuery("SELECT srs_id, organization, organization_coordsys_id FROM gpkg_spatial_ref_sys WHERE srs_id = ?",
                new String[]{String.valueOf(srsId)})) {
            if (!c.moveToFirst()) {
                return null;
            }
            GpkgSpatialRefSys srs = new GpkgSpatialRefSys();
            srs.srsId = c.getInt(0);
            srs.organization = c.getString(1);
            srs.organizationCoordsysId = c.getInt(2);
            return srs;
        }
    }

    /**
     * The bounds of a tile table, from gpkg_tile_matrix_set.
     */
    public MapExtent getLayerExtent(String table) {
        try (Cursor c = db.rawQuery("SELECT min_x, min_y, max_x, max_y FROM gpkg_tile_matrix_set WHERE table_name = ?", new String[]{table})) {
            // Null when no tile matrix set row names the table.
            return c.moveToFirst() ? new MapExtent(c.getDouble(0), c.getDouble(1), c.getDouble(2), c.getDouble(3)) : null;
        }
    }
}
