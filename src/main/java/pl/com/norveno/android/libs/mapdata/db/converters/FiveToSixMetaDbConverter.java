/*
 * Meta upgrade step creating the style table, a name and SLD XML per row.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class FiveToSixMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Runs for any version below 6, the target aside; at 6 or above the table exists and
        // CREATE TABLE would fail.
        return oldVersion < 6;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("CREATE TABLE style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR, sld_xml TEXT)");
    }
}
