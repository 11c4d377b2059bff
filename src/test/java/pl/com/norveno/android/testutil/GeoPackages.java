package pl.com.norveno.android.testutil;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;

/**
 * Makes small GeoPackages: one tile table in the given EPSG system, with one tile.
 */
public final class GeoPackages {

    private GeoPackages() {
    }

    public static File create(File file, String table, int epsg) {
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        try {
            db.execSQL("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER PRIMARY KEY, organization TEXT NOT NULL,"
                    + " organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
            db.execSQL("INSERT INTO gpkg_spatial_ref_sys VALUES ('EPSG:" + epsg + "', " + epsg + ", 'EPSG', " + epsg + ", 'undefined', NULL)");
            db.execSQL("CREATE TABLE gpkg_contents (table_name TEXT PRIMARY KEY, data_type TEXT NOT NULL, identifier TEXT, description TEXT,"
                    + " last_change TEXT, min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER)");
            db.execSQL("INSERT INTO gpkg_contents VALUES ('" + table + "', 'tiles', '" + table + "', '', '2026-01-01', 500000, 250000, 501000, 251000, " + epsg + ")");
            db.execSQL("CREATE TABLE gpkg_tile_matrix_set (table_name TEXT PRIMARY KEY, srs_id INTEGER NOT NULL, min_x DOUBLE NOT NULL,"
                    + " min_y DOUBLE NOT NULL, max_x DOUBLE NOT NULL, max_y DOUBLE NOT NULL)");
            db.execSQL("INSERT INTO gpkg_tile_matrix_set VALUES ('" + table + "', " + epsg + ", 500000, 250000, 501000, 251000)");
            db.execSQL("CREATE TABLE " + table + " (id INTEGER PRIMARY KEY, zoom_level INTEGER, tile_column INTEGER, tile_row INTEGER, tile_data BLOB)");
            db.execSQL("INSERT INTO " + table + " (zoom_level, tile_column, tile_row, tile_data) VALUES (0, 0, 0, x'89504E47')");
        } finally {
            db.close();
        }
        return file;
    }
}
