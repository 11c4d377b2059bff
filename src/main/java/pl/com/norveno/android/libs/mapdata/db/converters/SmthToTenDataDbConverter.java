/*
 * Data database step done wholly by its asset script, which upgrade runs before the empty
 * advancedConverter.
 */
package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

public class SmthToTenDataDbConverter extends DataDbConverter {

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Matches any data version below 10; with DATABASE_VERSION at 11, a database at 10 skips
        // it.
        return oldVersion < 10;
    }

    @Override
    public InputStream getConverterFileStream(AssetManager assets) throws IOException {
        return assets.open("sql/smth_to_10converter.sql");
    }

    @Override
    public void advancedConverter(Database database) {
    }
}
