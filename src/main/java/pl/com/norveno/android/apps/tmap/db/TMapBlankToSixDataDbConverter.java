/*
 * Data-database converter that runs the bundled EPSG SQL script from assets on any database older
 * than version 6, with no extra programmatic step.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

import jsqlite.Database;

import pl.com.norveno.android.libs.mapdata.db.converters.DataDbConverter;

public class TMapBlankToSixDataDbConverter extends DataDbConverter {

	private static final String CONVERTER_FILE = "sql/nad_epsgs.sql";
	
	@Override
	public boolean matches( int oldVersion, int newVersion) {
		// The new version is ignored, so this applies to every upgrade that starts below 6.
		return oldVersion < 6;
	}

	@Override
	public InputStream getConverterFileStream(AssetManager assets)
			throws IOException {
		return assets.open(CONVERTER_FILE);
	}

	@Override
	public void advancedConverter(Database database) {
	}

}
