/*
 * Supplies the SQL script from the app assets that upgrades a data database older than version 7.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;

public class TMapSixToSevenDataDbConverter extends DataDbConverter {
    private static final String CONVERTER_FILE = "sql/datums_n_transforms.sql";

    @Override
    public InputStream getConverterFileStream(AssetManager assetManager) throws IOException {
        // The stream is returned open, so closing it is left to the caller.
        return assetManager.open(CONVERTER_FILE);
    }

    @Override
    public void advancedConverter(Database db) {

    }

    @Override
    public boolean matches(int oldVersion, int newVersion) {
        // Any old version below 7 matches, whatever the new version: 6 does, 7 does not.
        return oldVersion < 7;
    }
}
