/*
 * Meta upgrade step letting each map layer point to a style by id; rows already present get null.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class SixToSevenMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Runs only for meta versions below 7, e.g. 5 or 6.
        return oldVersion < 7;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("ALTER TABLE map_layer ADD style_id INTEGER");
    }
}
