/*
 * Meta upgrade step creating style_resources, a table of named, grouped binary resources.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;

public class TwoToThreeMetaDbConverter extends MetaDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Matches versions below 3; name is required, while resource_group and data may be null.
        return oldVersion < 3;
    }

    @Override
    public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) {
        db.execSQL("CREATE TABLE style_resources (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR NOT NULL, resource_group VARCHAR, data BLOB)");
    }
}
