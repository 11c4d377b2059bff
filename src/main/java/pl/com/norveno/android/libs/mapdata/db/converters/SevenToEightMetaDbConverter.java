/*
 * Meta upgrade step creating default_style, the table DefaultStyle maps, with a required name and
 * SLD XML.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class SevenToEightMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Matches versions below 8, where the table does not exist yet; the new version is
        // ignored.
        return oldVersion < 8;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("CREATE TABLE default_style (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, sld_xml TEXT)");
    }
}
