/*
 * Metadata upgrade to version 12 that extends the WMS tables and adds GeoPackage raster tables. It
 * commits the caller's open transaction, then picks one of two paths by whether table
 * wms_server_layer_bounding_box already exists. If it does, the bundled raw SQL script runs;
 * otherwise the new schema is built with inline statements. A new transaction is opened before
 * returning.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

public class TMapElevenToTwelveMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 12;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase db, File applicationDirectory, Context context) throws SQLException {
		// setTransactionSuccessful needs an open transaction, so convert must be called inside
		// one.
		db.setTransactionSuccessful();
		db.endTransaction();
		SQLRawResourcesTextReader reader =  new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		// A database that already has this table takes the script path; the inline path creates
		// this same table as its last step.
		boolean withTGis = tableExist(db, "wms_server_layer_bounding_box");
		if(withTGis) {

			// Each statement read from the script runs as is, without the newline replacement used
			// in TMapEighteenToNineteenMetaDbConverter.
			for(String sql : reader.readLines(R.raw.metabase_eleven_to_twelve)) {
				db.execSQL(sql);
			}
		} else {
			// wms_servers is rebuilt instead of altered: a new table with the extra columns is
			// created, the rows are copied, the old table is dropped and the copy is renamed into
			// its place.
			db.execSQL("CREATE TABLE wms_servers_dg_tmp"
					+ "(id INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ "name VARCHAR NOT NULL,"
					+ "abstract VARCHAR,"
					+ "attribution VARCHAR,"
					+ "url VARCHAR NOT NULL,"
					+ "online_resource VARCHAR,"
					+ "version VARCHAR NOT NULL,"
					+ "crs_to_query VARCHAR,"
					+ "img_format VARCHAR DEFAULT 'image/png' NOT NULL,"
					+ "read_only boolean DEFAULT TRUE,"
					+ "axis_revert boolean DEFAULT FALSE,"
					+ "use_online_resource boolean DEFAULT FALSE,"
					+ "basic_auth_user VARCHAR,"
					+ "basic_auth_password VARCHAR,"
					+ "time_parameter VARCHAR);");
			// Ids are kept so rows that refer to servers still match; online_resource is filled
			// from url, the three flags get the text 'FALSE', and the auth and time columns stay
			// NULL.
			db.execSQL("INSERT INTO wms_servers_dg_tmp(id, name, abstract, attribution, url, online_resource, version, crs_to_query, img_format, read_only, axis_revert, use_online_resource) "
					+ "select id, name, abstract, attribution, url, url, version, crs_to_query, img_format, 'FALSE', 'FALSE', 'FALSE' from wms_servers;");

			// The drop must come after the copy and before the rename, because the name
			// wms_servers stays taken until then.
			db.execSQL("DROP TABLE wms_servers;");
			db.execSQL("ALTER TABLE wms_servers_dg_tmp RENAME TO wms_servers;");


			db.execSQL("CREATE TABLE `geo_package`"
					+ "(`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "`db_name` VARCHAR NOT NULL UNIQUE);");
			db.execSQL("CREATE TABLE `layer_raster_geo_package`"
					+ "(`crs` INTEGER NOT NULL , "
					+ "`data_table_name` VARCHAR NOT NULL , "
					+ "`data_extent` VARCHAR NOT NULL , "
					+ "`id` INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "`db_id` INTEGER NOT NULL);");

			// Adds a style column and bounds columns to wms_server_layers, and a style list to
			// layer_wms; existing rows get NULL in each.
			db.execSQL("alter table " + "wms_server_layers" + " add " +
					"style" + " VARCHAR" + ";");
			db.execSQL("alter table " + "wms_server_layers" + " add " +
					"max_x" + " DOUBLE PRECISION" + ";");
			db.execSQL("alter table " + "wms_server_layers" + " add " +
					"min_x" + " DOUBLE PRECISION" + ";");
			db.execSQL("alter table " + "wms_server_layers" + " add " +
					"max_y" + " DOUBLE PRECISION" + ";");
			db.execSQL("alter table " + "wms_server_layers" + " add " +
					"min_y" + " DOUBLE PRECISION" + ";");
			db.execSQL("alter table " + "layer_wms" + " add " +
					"style_list" + " VARCHAR" + ";");
			// Bounding boxes per server layer and CRS, created last on this path.
			db.execSQL("create table wms_server_layer_bounding_box "+
					"(id INTEGER constraint wms_server_layer_bounding_box_pk primary key autoincrement, "+
					"wms_server_layers_id int, " +
					"crs int, " +
					"max_x DOUBLE PRECISION, "+
					"min_x DOUBLE PRECISION, " +
					"max_y DOUBLE PRECISION, "+
					"min_y DOUBLE PRECISION);");
		}
		db.beginTransaction();
	}
	
	/**
	 * Looks the name up in sqlite_master with type 'table', returns true when at least one row
	 * matches, and closes the cursor before returning.
	 */
	private boolean tableExist(SQLiteDatabase db, String tableName) {
    	Cursor cursor = null;
    	try {
    		cursor = db.rawQuery("SELECT name FROM sqlite_master "
    		            				+ "WHERE type='table' "
    		            				+ "AND name=?", new String[] {tableName});
    		return cursor.moveToFirst();
    	} finally {
    		if(cursor != null) cursor.close();
    	}
	}
}
