/*
 * Metadata upgrade to version 9 that reinstalls two bundled symbol fonts and registers a
 * shaded-relief WMTS base layer. It commits the caller's open transaction, vacuums, deletes the
 * old font rows and re-imports both fonts from assets through the helper. It then inserts the WMTS
 * source and a layer row that points at it. Finally it opens a new transaction for the caller to
 * close.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;
import pl.com.norveno.android.libs.mapdata.osm.FontResourceImporter;

public class TMapEightToNineMetaDbConverter extends MetaDbConverter {

	private final static String FOREST_FONT_FILE_NAME = "MapNum.ttf";
	private final static String FOREST_DEFAULT_GROUP = "forest";
	private final static String OSM_FONT_FILE_NAME = "osm.ttf";
	private final static String OSM_DEFAULT_GROUP = "osm";
	
	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 9;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) throws SQLException {
		// setTransactionSuccessful needs an open transaction, so convert must be called inside
		// one; the commit is needed because SQLite refuses VACUUM inside a transaction.
		db.setTransactionSuccessful();
		db.endTransaction();
		db.execSQL("VACUUM");
		// These literal names match FOREST_FONT_FILE_NAME and OSM_FONT_FILE_NAME, so renaming a
		// constant means changing these statements too.
		db.execSQL("DELETE FROM style_resources WHERE NAME = 'MapNum.ttf'");
		db.execSQL("DELETE FROM style_resources WHERE NAME = 'osm.ttf'");
		FontResourceImporter forestImporter = new FontResourceImporter(FOREST_DEFAULT_GROUP);
		FontResourceImporter osmImporter = new FontResourceImporter(OSM_DEFAULT_GROUP);
		// An IO failure fails the upgrade, since the font rows are already deleted.
		try{
		    forestImporter.importAssetFont(context, FOREST_FONT_FILE_NAME, helper);
		    osmImporter.importAssetFont(context, OSM_FONT_FILE_NAME, helper);
		} catch (IOException e){
			throw new SQLException("Cannot import the symbols' fonts", e);
		}
		// The source row is inserted first so that the layer insert below can find its id by base
		// URL and service name.
		db.execSQL("INSERT INTO \"layer_wmts\" (\"base_url\", \"crs\", \"type\", \"services\", \"wmts_layers\", \"layer_limit_resolutions\", \"tile_matrix_template\", \"tile_matrix_set\", \"virtual_levels\", \"zoom_min\", \"zoom_max\", \"extra_headers\", \"attribution\")"
				+"VALUES (\"http://mapy.geoportal.gov.pl/wss/service/WMTS/guest/wmts/\",2180,0,\"ISOK_CIENHIPSO\",\"ISOK_CIENHIPSO\",2116.67,\"EPSG:2180:{z}\",\"EPSG:2180\",2,0,12,NULL,'<small><font color=\"#000000\" >Map data </font><font color=\"#0080FF\"><a target=\"_blank\" href=\"http://www.geoportal.gov.pl\" style=\"color:#D00079\">geoportal.gov.pl</a></font>. <font color=\"#0080FF\"><a target=\"_blank\" href=\"http://geoportal.gov.pl/en/regulamin\" style=\"color:#D00079\">Terms of Use</a></font></small>');");
		// The subquery matches on the same base URL and service as the insert above; a scalar
		// subquery that finds several rows uses the first. The layer is marked not alterable (0).
		db.execSQL("INSERT INTO \"layer\" (\"layer_data_id\", \"type\", \"name\", \"alterable\")"
				+"VALUES((SELECT id FROM \"layer_wmts\" WHERE base_url =\"http://mapy.geoportal.gov.pl/wss/service/WMTS/guest/wmts/\" AND services = \"ISOK_CIENHIPSO\"),\"WMTS\",\"Shaded Relief map (Poland, geoportal.gov.p)\",0);");
		// Reopens a transaction so the caller's later endTransaction has one to close.
		db.beginTransaction();
	}
}
