/*
 * Imports each recognised shapefile in a directory into an AMLDatabase by running SQL scripts kept
 * as raw resources. importGeometry lists the .shp files and maps each base name to a script
 * through findImportScriptResIdByShpName. It skips names that have no script or lack matching .shx
 * and .dbf files. For a matched file it runs the base script, and for some layers a second script
 * chosen by the database state: present columns, an attached SILP_DB, or a missing g_droga.shp.
 * Every script has ${path} replaced by the directory before it runs.
 */
package pl.com.norveno.android.amldata.dataimport;

import android.util.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;

public class ShpFileImportTask {

	/**
	 * Stripped from a raw resource entry name to get the shapefile base name that script handles,
	 * e.g. aml_import_shp_les_pol matches les_pol.shp.
	 */
	protected static final String SHP_IMPORT_RES_NAME_PREFIX = "aml_import_shp_";

	protected final static String tag = ShpFileImportTask.class.getSimpleName();
	
	private final static boolean DEBUG = false;

	/**
	 * Factory whose createTask returns a plain ShpFileImportTask; the constructor is protected, so
	 * code outside this package and its subclasses gets tasks through a factory.
	 */
	public final static ShpFileImportTaskFactory DEFAULT_FACTORY = new Factory();
	
	private static class Factory extends ShpFileImportTaskFactory {

		@Override
		public ShpFileImportTask createTask() {
			return new ShpFileImportTask();
		}
		
	}

	/**
	 * Searched in order by findImportScriptResIdByShpName, where the first stripped entry name
	 * equal to the base name wins. Follow-up scripts such as g_droga_full, g_droga_of_kom_lin and
	 * the szkic with/without SILP_DB variants are not listed, so no file name can select them.
	 */
	private static final Integer[] SHP_IMPORT_SCRIPT_RAW_RES_IDS = {
		R.raw.aml_import_shp_ciek_lin,
		R.raw.aml_import_shp_g_droga,
		R.raw.aml_import_shp_gr_pkt,
		R.raw.aml_import_shp_kom_lin,
		R.raw.aml_import_shp_komp_lin,
		R.raw.aml_import_shp_les_pol,
		R.raw.aml_import_shp_low_pkt,
		R.raw.aml_import_shp_nadl_pol,
		R.raw.aml_import_shp_od_pkt,
		R.raw.aml_import_shp_oddz_pol,
		R.raw.aml_import_shp_ol_pkt,
		R.raw.aml_import_shp_oprz_pkt,
		R.raw.aml_import_shp_os_p_pkt,
		R.raw.aml_import_shp_ow_pkt,
		R.raw.aml_import_shp_pnsw_pol,
		R.raw.aml_import_shp_ppoz_pkt,
		R.raw.aml_import_shp_syt_pkt,
		R.raw.aml_import_shp_syt_pol,
		R.raw.aml_import_shp_szkic_lin,
		R.raw.aml_import_shp_szkic_pkt,
		R.raw.aml_import_shp_szkic_pnsw,
		R.raw.aml_import_shp_szkic_pol,
		R.raw.aml_import_shp_uzbr_lin,
		R.raw.aml_import_shp_wydz_pol,
		R.raw.aml_import_shp_wydz_pol_insert_full,
		R.raw.aml_import_shp_wydz_pol_insert_simple
	};
	
	protected ShpFileImportTask() {
	}

	/**
	 * The first failing script ends the loop and its jsqlite.Exception is rethrown; scripts for
	 * earlier shapefiles have already run by then.
	 */
	public void importGeometry(AMLDatabase db, String path, AMLDatabaseImportContext importContext, MetaDatabaseHelper mDatabaseHelper) throws jsqlite.Exception {
		File shpDirectory = new File(path);
		File[] shapefiles = shpDirectory.listFiles(new FilenameFilter() {
	
			@Override
			public boolean accept(File dir, String filename) {
				// Lower-casing makes the match case-insensitive, so a.shp and A.SHP are both
				// listed.
				return filename.toLowerCase(Locale.ENGLISH).endsWith(".shp");
			}
		});

		String importTaskAlias = importContext.getStringResources(R.string.shp_import_import_data);

		// Starts at -1 so the increment at the top of the loop gives 0 for the first file. It
		// advances for every listed file, skipped ones included, and the published value is
		// progress * 100 / count: with 4 files the third gets 2 * 100 / 4 = 50, and 100 is never
		// reached.
		int progress = -1;
		File processedFile;
		// Declared outside the loop so the catch block can log the shapefile being imported when a
		// script failed.
		String shpName = null;
		Integer importScriptResId;

		try {
			for (File shapefile : shapefiles) {
				++progress;
				processedFile = shapefile;
				shpName = processedFile.getName();

				// Lower-cased base name used for script lookup; the companion-file checks below
				// instead cut the last four characters off the original name, keeping its case.
				String shpNameWoExt = shpName.toLowerCase(Locale.ENGLISH)
						.replace(".shp", "");
				importScriptResId = findImportScriptResIdByShpName(importContext, shpNameWoExt);

				// Shapefiles with no matching script are skipped without a log entry.
				if (importScriptResId != null) {
					
					// A shapefile needs .shx and .dbf companions with the same base name; if
					// either is absent it is logged and skipped, and no progress is published for
					// it.
					File shxFile = new File(processedFile.getParentFile(), shpName.substring(0, shpName.length() - 4) + ".shx");
					if(!shxFile.exists()) {
						Log.w(tag, "Lack of SHX file for shapefile: " + shpName);
						continue;
					}
					
					File dbfFile = new File(processedFile.getParentFile(), shpName.substring(0, shpName.length() - 4) + ".dbf");
					if(!dbfFile.exists()) {
						Log.w(tag, "Lack of DBF file for shapefile: " + shpName);
						continue;
					}
					
					// importTaskAlias is used as a format pattern with the integer percentage as
					// its one argument.
					importContext.publishProgress(String.format(importTaskAlias, progress * 100 / shapefiles.length));
					db.exec(importContext.getTextFromRawResources(importScriptResId)
								.replace("${path}", path), null);
					
					// The Integer is unboxed for this comparison. The wydz_pol base script is
					// followed by the full insert when wydz_pol_t has both map_tsl and map_spec,
					// otherwise by the simple one.
					if (importScriptResId == R.raw.aml_import_shp_wydz_pol) {
						String insertQuery;
						if (db.checkIfColumnExist("wydz_pol_t", "map_tsl") && db.checkIfColumnExist("wydz_pol_t", "map_spec")) {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_full);	
						} else {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_wydz_pol_insert_simple);
						}	
						
						db.exec(insertQuery
								.replace("${path}", path), null);
					}
					
					// When kom_lin is imported and the directory has no file named g_droga.shp,
					// the g_droga_of_kom_lin script is run as well.
					if(importScriptResId == R.raw.aml_import_shp_kom_lin) {
						File droga = new File(processedFile.getParentFile(), "g_droga.shp");
						if(!droga.exists()) {
							db.exec(importContext.getTextFromRawResources(R.raw.aml_import_shp_g_droga_of_kom_lin).replace("${path}", path), null);
						}
					}
					
					// Full script when g_droga_t has a km_od column, simple one otherwise.
					if(importScriptResId == R.raw.aml_import_shp_g_droga) {
						String insertQuery = (db.checkIfColumnExist("g_droga_t", "km_od")) ?
							importContext.getTextFromRawResources(R.raw.aml_import_shp_g_droga_full) :
							importContext.getTextFromRawResources(R.raw.aml_import_shp_g_droga_simple);
						db.exec(insertQuery.replace("${path}", path), null);
					}
					
					// Each of the four szkic layers picks its script variant by whether a database
					// named SILP_DB is attached.
					if(importScriptResId == R.raw.aml_import_shp_szkic_pol) {
						String insertQuery;
						if (db.checkIfDbAttached("SILP_DB")) {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pol_with_silp_db);
						} else {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pol_without_silp_db);
						}
						db.exec(insertQuery.replace("${path}", path), null);
					}
					
					if(importScriptResId == R.raw.aml_import_shp_szkic_pnsw) {
						String insertQuery;
						if (db.checkIfDbAttached("SILP_DB")) {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pnsw_with_silp_db);
						} else {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pnsw_without_silp_db);
						}
						db.exec(insertQuery.replace("${path}", path), null);
					}
					
					if(importScriptResId == R.raw.aml_import_shp_szkic_pkt) {
						String insertQuery;
						if (db.checkIfDbAttached("SILP_DB")) {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pkt_with_silp_db);
						} else {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_pkt_without_silp_db);
						}
						db.exec(insertQuery.replace("${path}", path), null);
					}
					
					if(importScriptResId == R.raw.aml_import_shp_szkic_lin) {
						String insertQuery;
						if (db.checkIfDbAttached("SILP_DB")) {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_lin_with_silp_db);
						} else {
							insertQuery = importContext.getTextFromRawResources(R.raw.aml_import_shp_szkic_lin_without_silp_db);
						}
						db.exec(insertQuery.replace("${path}", path), null);
					}
				} 
			}
		} catch (jsqlite.Exception e) {
			// Logs the shapefile in progress plus the database's last error code and message, then
			// rethrows the same exception to the caller.
			Log.e(tag, String.format("JSQLite Exception for shape (%s): %s", shpName, e.getMessage()));
			Log.e(tag, String.format("Last DB error(%d): %s", db.last_error(), db.error_message()));
			throw e;
		}
	}

	/**
	 * Returns the first listed script whose entry name minus the prefix equals shpName, or null
	 * when none does; importGeometry passes shpName lower-cased and without .shp.
	 */
	protected Integer findImportScriptResIdByShpName(AMLDatabaseImportContext importContext, String shpName) {
		for (Integer importScriptID : SHP_IMPORT_SCRIPT_RAW_RES_IDS) {
			if (StringUtils.equals(importContext.getResourceEntryName(
					importScriptID).replace(SHP_IMPORT_RES_NAME_PREFIX, ""), shpName)) {
				return importScriptID;
			}
		}

		return null;
	}
	
}
