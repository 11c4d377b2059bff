/*
 * Meta upgrade step giving TMS layers two optional text columns, extra headers and an attribution.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class FourToFiveMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Matches versions below 5 only, since SQLite refuses to add a column that already exists.
        return oldVersion < 5;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("ALTER TABLE layer_tms ADD extra_headers VARCHAR");
        db.execSQL("ALTER TABLE layer_tms ADD attribution VARCHAR");
    }
}
