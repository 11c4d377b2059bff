/*
 * Meta upgrade step creating the WMTS layer table, with server, tile matrix, zoom range, request
 * header and attribution settings.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class ThreeToFourMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Matches versions below 4; a version-4 database already has the table.
        return oldVersion < 4;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        // Only base_url and crs are required; every other column may stay null.
        db.execSQL("CREATE TABLE layer_wmts (id INTEGER PRIMARY KEY AUTOINCREMENT, base_url VARCHAR NOT NULL, crs INTEGER NOT NULL, type INTEGER, services VARCHAR, wmts_layers VARCHAR, layer_limit_resolutions DOUBLE PRECISION, tile_matrix_template VARCHAR, tile_matrix_set VARCHAR, virtual_levels INTEGER, zoom_min INTEGER, zoom_max INTEGER, extra_headers VARCHAR, attribution VARCHAR)");
    }
}
