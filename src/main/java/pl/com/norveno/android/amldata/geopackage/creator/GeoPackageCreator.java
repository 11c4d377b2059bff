/*
 * Builds a tile GeoPackage in a fixed call order. createEmptyGeoPackage opens the file and creates
 * the catalogue tables. putTile then adds tiles, creating a tile table and its catalogue rows on
 * the first tile of each name. closeDb releases the file. putTile needs db opened first, and the
 * tables set records which names already have a table.
 */
package pl.com.norveno.android.amldata.geopackage.creator;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import pl.com.norveno.android.amldata.geopackage.GeoPackageType;
import pl.com.norveno.android.exceptions.gpkg.GpkgContentInvalidException;
import pl.com.norveno.android.exceptions.gpkg.GpkgCreatorException;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;
import pl.com.norveno.android.mapview.MapViewSettings;

/**
 * Writes a GeoPackage (OGC, version 1.minorVersion) of tile tables: each table covers an outline
 * extent, and its zoom levels count from the first scale index written.
 */
public class GeoPackageCreator {
    private static final int GPKG_APPLICATION_ID = 0x47504B47;

    private final File file;
    private final GeoPackageType type;
    private final int minorVersion;
    private final Set<String> tables = new HashSet<>();
    private SQLiteDatabase db;

    public GeoPackageCreator(Context context, File file, GeoPackageType type, int minorVersion) {
        this.file = file;
        this.type = type;
        this.minorVersion = minorVersion;
    }

    public void createEmptyGeoPackage() throws GpkgCreatorException {
        try {
            db = SQLiteDatabase.openOrCreateDatabase(file, null);
            db.execSQL("PRAGMA application_id = " + GPKG_APPLICATION_ID);
            // Encodes the version as 1.minorVersion, e.g. minorVersion 2 gives 10000 + 200 =
            // 10200.
            db.execSQL("PRAGMA user_version = " + (10000 + 100 * minorVersion));
            // On a file that already holds these tables, CREATE TABLE fails, and the
            // SQLiteException becomes a GpkgCreatorException.
            db.execSQL("CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER PRIMARY KEY, organization TEXT NOT NULL,"
                    + " organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
            db.execSQL("CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, identifier TEXT UNIQUE,"
                    + " description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT (strftime('%Y-%m-%dT%H:%M:%fZ','now')),"
                    + " min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, srs_id INTEGER REFERENCES gpkg_spatial_ref_sys(srs_id))");
            db.execSQL("CREATE TABLE gpkg_tile_matrix_set (table_name TEXT NOT NULL PRIMARY KEY REFERENCES gpkg_contents(table_name),"
                    + " srs_id INTEGER NOT NULL REFERENCES gpkg_spatial_ref_sys(srs_id), min_x DOUBLE NOT NULL, min_y DOUBLE NOT NULL,"
                    + " max_x DOUBLE NOT NULL, max_y DOUBLE NOT NULL)");
            db.execSQL("CREATE TABLE gpkg_tile_matrix (table_name TEXT NOT NULL REFERENCES gpkg_contents(table_name), zoom_level INTEGER NOT NULL,"
                    + " matrix_width INTEGER NOT NULL, matrix_height INTEGER NOT NULL, tile_width INTEGER NOT NULL, tile_height INTEGER NOT NULL,"
                    + " pixel_x_size DOUBLE NOT NULL, pixel_y_size DOUBLE NOT NULL, PRIMARY KEY (table_name, zoom_level))");
            // The two reference systems a GeoPackage requires: ids -1 and 0 with organization
            // NONE.
            addSpatialRefSys(-1, "Undefined cartesian SRS", "NONE");
            addSpatialRefSys(0, "Undefined geographic SRS", "NONE");
        } catch (SQLiteException e) {
            throw new GpkgCreatorException("Cannot create the GeoPackage " + file, e);
        }
    }

    /**
     * Stores the tile in the table, made on its first tile with the outline as its bounds. The
     * tile's place follows from its column, row and pixel size at its scale's resolution in the
     * reference system.
     */
    public void putTile(String tableName, TileUrl tile, int tilePixelSize, byte[] blob, MapExtent outline, int scaleIndex, int initScale,
                        int crs) throws GpkgContentInvalidException {
        if (blob == null) {
            throw new GpkgContentInvalidException("The tile " + tile.getX() + "/" + tile.getY() + " of " + tableName + " has no data");
        }
        MapReferenceSystem system = MapViewSettings.getMapReferenceSystem(crs);
        // Set.add returns true only for a name not seen before, so the table is created once per
        // name in this creator.
        if (tables.add(tableName)) {
            addTable(tableName, outline, crs);
        }
        // The map span of one tile, e.g. a tile pixel size of 256 at resolution 0.5 gives 128.
        double cell = tile.getPixelSize() * system.getScaleResolution(scaleIndex);
        // Zoom levels count from initScale, e.g. scale index 14 with initScale 12 gives level 2.
        int level = scaleIndex - initScale;
        ContentValues matrix = new ContentValues();
        matrix.put("table_name", tableName);
        matrix.put("zoom_level", level);
        // Tiles across the outline, rounded, e.g. an outline 1280 wide with a span of 128 gives
        // 10.
        matrix.put("matrix_width", Math.round(outline.getWidth() / cell));
        matrix.put("matrix_height", Math.round(outline.getHeight() / cell));
        matrix.put("tile_width", tilePixelSize);
        matrix.put("tile_height", tilePixelSize);
        // Map units per pixel, e.g. a span of 128 over 256 pixels gives 0.5.
        matrix.put("pixel_x_size", cell / tilePixelSize);
        matrix.put("pixel_y_size", cell / tilePixelSize);
        // IGNORE keeps the first matrix row of each level, so later tiles of that level add
        // nothing here.
        db.insertWithOnConflict("gpkg_tile_matrix", null, matrix, SQLiteDatabase.CONFLICT_IGNORE);

        ContentValues row = new ContentValues();
        row.put("zoom_level", level);
        // Column: with originX 0, x 5, a span of 100 and minX 200, (0 + 500 - 200) / 100 = 3.
        row.put("tile_column", Math.round((system.getOriginX() + tile.getX() * cell - outline.minX) / cell));
        // Row: with maxY 1000, originY 1200, y 3 and a span of 100, (1000 - 1200 + 300) / 100 = 1.
        row.put("tile_row", Math.round((outline.maxY - system.getOriginY() + tile.getY() * cell) / cell));
        row.put("tile_data", blob);
        // The UNIQUE key on level, column and row makes REPLACE overwrite a tile written twice
        // instead of failing.
        db.insertWithOnConflict(quote(tableName), null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void closeDb() {
        if (db != null) {
            db.close();
            db = null;
        }
    }

    private void addTable(String tableName, MapExtent outline, int crs) {
        // Registers the reference system before the catalogue rows that refer to it; an id already
        // present is skipped.
        addSpatialRefSys(crs, "EPSG:" + crs, "EPSG");
        db.execSQL("CREATE TABLE " + quote(tableName) + " (id INTEGER PRIMARY KEY AUTOINCREMENT, zoom_level INTEGER NOT NULL,"
                + " tile_column INTEGER NOT NULL, tile_row INTEGER NOT NULL, tile_data BLOB NOT NULL, UNIQUE (zoom_level, tile_column, tile_row))");
        ContentValues contents = new ContentValues();
        contents.put("table_name", tableName);
        contents.put("data_type", type.getDataType());
        contents.put("identifier", tableName);
        ContentValues bounds = new ContentValues();
        bounds.put("table_name", tableName);
        bounds.put("srs_id", crs);
        bounds.put("min_x", outline.minX);
        bounds.put("min_y", outline.minY);
        bounds.put("max_x", outline.maxX);
        bounds.put("max_y", outline.maxY);
        // Both catalogue rows get the same name, srs and bounds. Both inserts throw if the name is
        // already present, since table_name is the primary key in each.
        contents.putAll(bounds);
        db.insertOrThrow("gpkg_contents", null, contents);
        db.insertOrThrow("gpkg_tile_matrix_set", null, bounds);
    }

    private void addSpatialRefSys(int srsId, String name, String organization) {
        // Returns early when the id is already stored, so repeated calls with one crs leave a
        // single row.
        try (Cursor c = db.rawQuery("SELECT 1 FROM gpkg_spatial_ref_sys WHERE srs_id = ?", new String[]{String.valueOf(srsId)})) {
            if (c.moveToFirst()) {
                return;
            }
        }
        ContentValues srs = new ContentValues();
        srs.put("srs_name", name);
        srs.put("srs_id", srsId);
        srs.put("organization", organization);
        srs.put("organization_coordsys_id", srsId);
        srs.put("definition", "undefined");
        db.insertOrThrow("gpkg_spatial_ref_sys", null, srs);
    }

    private static String quote(String name) {
        // Doubles inner quotes so the name stays one identifier: a"b becomes "a""b".
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }
}
