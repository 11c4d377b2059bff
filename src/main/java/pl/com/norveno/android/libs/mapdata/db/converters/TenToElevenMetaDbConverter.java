/*
 * Meta upgrade step adding two flags to vector layers, editable and survey_read_only, both 0 on
 * existing rows.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class TenToElevenMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Taken only below version 11, since adding either column again would make SQLite fail.
        return oldVersion < 11;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("ALTER TABLE layer_vector ADD editable BOOLEAN DEFAULT 0");
        db.execSQL("ALTER TABLE layer_vector ADD survey_read_only BOOLEAN DEFAULT 0");
    }
}
