package pl.com.norveno.android.libs.mapdata.db.converters;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

/**
 * One step of the data (SpatiaLite) database upgrade: an SQL script from the assets, then any work
 * the script cannot do.
 */
public abstract class DataDbConverter {

    public abstract boolean matches(int oldVersion, int newVersion);

    public abstract InputStream getConverterFileStream(AssetManager assets) throws IOException;

    public abstract void advancedConverter(Database database);
}
