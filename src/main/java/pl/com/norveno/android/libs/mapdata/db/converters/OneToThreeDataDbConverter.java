/*
 * Data database step done entirely by its asset script, which VectorDatabaseHelper.upgrade runs
 * inside one transaction.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

public class OneToThreeDataDbConverter extends DataDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Taken for data databases below version 3, e.g. at 1 or 2, not at 3.
        return oldVersion < 3;
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assets) throws IOException {
        return assets.open("sql/1to3converter.sql");
    }

    @Override
    public void advancedConverter(Database database) {
    }
}
