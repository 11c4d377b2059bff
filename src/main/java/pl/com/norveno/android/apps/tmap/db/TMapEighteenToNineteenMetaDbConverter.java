/*
 * Metadata upgrade to version 19 that gives WMS and raster map layers SLD styles built from their
 * stored opacity. Working outside the caller's transaction, it makes sure the default_raster and
 * default_wms default styles exist. It then gives each unstyled WMS, RASTER or GP_RASTER layer its
 * own style from the matching SLD template. Last, it runs the script in deleteOpacityColumn, so
 * layer opacities are read before that script executes.
 */
package pl.com.norveno.android.apps.tmap.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.converters.MetaDbConverter;

public class TMapEighteenToNineteenMetaDbConverter extends MetaDbConverter {

	@Override
	public boolean matches(int oldVersion, int newVersion) {
		return oldVersion < 19;
	}

	@Override
	public void convert(MetaDatabaseHelper helper, SQLiteDatabase db,File applicationDirectory, Context context) throws SQLException {
		try {
			// Commits the caller's open transaction so the following statements run outside it; a
			// new transaction is opened before returning normally.
			db.setTransactionSuccessful();
			db.endTransaction();
			addDefaultStyleIfNotExist(db, context, "default_raster", R.raw.metabase_eighteen_to_nineteen_1, R.raw.default_raster_style);
			addDefaultStyleIfNotExist(db, context, "default_wms", R.raw.metabase_eighteen_to_nineteen_2, R.raw.default_wms_style);
			List<ToUpdateMapLayer> layersToUpdate = getMapLayersToUpdate(db);
			updateMapLayersToSldStyle(db, context, layersToUpdate);
			deleteOpacityColumn(db, context);
			db.beginTransaction();
		} catch(Exception e) {
			// Prints the stack trace and rethrows the same exception, so the upgrade still fails.
			e.printStackTrace();
			throw e;
		}
	}

	private void deleteOpacityColumn(SQLiteDatabase db, Context context) {
		SQLRawResourcesTextReader reader =  new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		for(String sql : reader.readLines(R.raw.metabase_eighteen_to_nineteen_3)) {
			// Newlines inside each statement from the script become spaces before it runs.
			db.execSQL(sql.replace("\n", " "));
		}
	}

	private void updateMapLayersToSldStyle(SQLiteDatabase db, Context context, List<ToUpdateMapLayer> layersToUpdate) {
		for(ToUpdateMapLayer mapLayer : layersToUpdate) {
			// Any other type is ignored; the query in getMapLayersToUpdate returns only these
			// three.
			switch(mapLayer.type) {
			case "WMS":
				updateMapLayerStyle(db, context, R.raw.default_wms_style, mapLayer);
				break;
			case "RASTER":
			case "GP_RASTER":
				updateMapLayerStyle(db, context, R.raw.default_raster_style, mapLayer);
			}
		}
	}

	private void updateMapLayerStyle(SQLiteDatabase db, Context context, Integer styleResourceId, ToUpdateMapLayer mapLayer) {
		// Opacity is stored as a percentage and written into the SLD as a fraction with at most
		// two decimals: 75 gives "0.75", 100 gives "1"; the comma replace keeps a dot where the
		// locale's decimal separator is a comma.
		String styleSldXml = prepareSld(context, styleResourceId, new DecimalFormat("#.##").format(mapLayer.opacity/100f).replace(",", "."));
		// Each layer gets its own style row, named after its layer.
		db.execSQL("INSERT INTO style(name, sld_xml) VALUES (?,?)", new String[] {mapLayer.name, styleSldXml} );

		Cursor cursor = null;
		Integer styleId = null;
		try {
			// The new style's id is read as the largest id in the table, so this relies on the row
			// just inserted having the highest id.
			cursor = db.rawQuery("SELECT MAX(id) as maxid FROM style", null);
			if(cursor.moveToNext()) {
				styleId = cursor.getInt(cursor.getColumnIndex("maxid"));
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		// If no id was read, the layer keeps a null style_id.
		if(styleId != null) {
			db.execSQL("UPDATE map_layer SET style_id = ? WHERE id = ?", new Object[] {styleId, mapLayer.id});	
		}
	}

	/**
	 * Selects only map layers that have no style yet and whose layer type is WMS, GP_RASTER or
	 * RASTER, taking id, type, layer name and opacity.
	 */
	private List<ToUpdateMapLayer> getMapLayersToUpdate(SQLiteDatabase db) {
		List<ToUpdateMapLayer> result = new ArrayList<>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery("SELECT ml.id, ml.opacity, l.type, l.name "
					+ "FROM map_layer ml "
					+ "JOIN layer l ON ml.layer_id = l.id "
					+ "WHERE ml.style_id IS NULL "
					+ "AND l.type IN (?,?,?)", new String[]{"WMS", "GP_RASTER", "RASTER"});
			while(cursor.moveToNext()) {
				ToUpdateMapLayer mapLayer = new ToUpdateMapLayer(
						cursor.getInt(cursor.getColumnIndex("id")),
						cursor.getString(cursor.getColumnIndex("type")),
						cursor.getString(cursor.getColumnIndex("name")),
						cursor.getInt(cursor.getColumnIndex("opacity")));
				result.add(mapLayer);
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		return result;
	}

	/**
	 * Runs the insert script only when no default_style row has this name, and gives that default
	 * style full opacity, "1.0".
	 */
	private void addDefaultStyleIfNotExist(SQLiteDatabase db, Context context, String defaultStyleName, int insertScriptResId, int styleResId) {
		Integer styleId = getDefaultStyleId(db, defaultStyleName);
		if(styleId == null) {
			executeFromRes(db, context, insertScriptResId, styleResId, "1.0");
		}
	}

	private void executeFromRes(SQLiteDatabase db, Context context,	int insertScriptResId, int styleResId,	String opacityValue) {
		SQLRawResourcesTextReader reader =  new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		for(String sql : reader.readLines(insertScriptResId)) {
			// Each statement from the script gets the prepared SLD text as its only bind argument.
			db.execSQL(sql.replace("\n", " "), new String[] { prepareSld(context, styleResId, opacityValue) } );
		}
	}

	private String prepareSld(Context context, int styleResId, String opacityValue) {
		SQLRawResourcesTextReader reader =  new SQLRawResourcesTextReader(context.getResources(), "UTF-8");
		// Reads the template as UTF-8 and replaces every "{opacityValue}" placeholder.
		return reader.readText(styleResId).replace("{opacityValue}", opacityValue);
	}

	private Integer getDefaultStyleId(SQLiteDatabase db, String defaultStyleName) {
		Cursor cursor = null;
		Integer styleId = null;
		try {
			cursor = db.rawQuery("SELECT id FROM default_style WHERE name = ?", new String[] {defaultStyleName});
			// If several rows share the name, the last one read wins; no row gives null.
			while(cursor.moveToNext()) {
				styleId = cursor.getInt(cursor.getColumnIndex("id"));
			}
		} finally {
			if(cursor != null) cursor.close();
		}
		return styleId;
	}

	/**
	 * Snapshot of one map layer row, taken before any styles are written.
	 */
	private static class ToUpdateMapLayer {
		public final int id;
		public final String type;
		public final String name;
		public final int opacity;
		public ToUpdateMapLayer(int id, String type, String name, int opacity) {
			this.id = id;
			this.type = type;
			this.name = name;
			this.opacity = opacity;
		}
	}
	
}
