/*
 * Loads, off the main thread, the datums that can be transformed to or from the default datum of
 * the project's CRS. The project CRS EPSG is resolved to its datum; if no datum exists, an empty
 * list is returned. Two SQL queries then run: the first collects the EPSGs of datums one or two
 * transformation steps away, and the second reads their names sorted by abbr_name. A database
 * error is logged, and whatever was collected so far is returned. Every start forces a fresh load,
 * and results are delivered only while the loader is started.
 */
package pl.com.norveno.android.apps.tmap.fragments.utils;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mlasextension.datum.DatumHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Class loads data about DATUMs matching (transformable to) a DATUM defined as default DATUM for current project's CRS.
 *
 *
 */
public class DatumItemLoader extends AsyncTaskLoader<List<DatumItem>> {
	private static final String TAG = DatumItemLoader.class.getSimpleName();

	public DatumItemLoader(Context context) {
		super(context);
	}


	@Override
	public List<DatumItem> loadInBackground() {
		// find default DATUM for current CRS of project
		final int crsEpsg = AppProperties.getInstance().getProjectEpsg();
		int datumEpsgForCrs;
		try {
			datumEpsgForCrs = DatumHelper.getDatumEpsgForCrs(crsEpsg, AMLDatabase.getInstance());
		} catch (DatumHelper.NoDatumForCrsException e) {
			// The fragment still shows its "none" entry for an empty list.
			return Collections.emptyList();
		}


		// find all DATUMs transformable to default DATUMs
		final AMLDatabase db = AMLDatabase.getInstance();

		// Each transf_params row counts in both directions; with rows (A→B) and (C→A) and default
		// A, this yields B and C.
		final String queryDirect = "SELECT to_epsg FROM transf_params WHERE from_epsg = " + datumEpsgForCrs
				+ " UNION SELECT from_epsg FROM transf_params WHERE to_epsg = " + datumEpsgForCrs;
		// DATUMs reachable in two steps through a directly transformable DATUM
		final String queryIndirect = "SELECT td.to_epsg FROM"
				+ " ("
					+ queryDirect
				+ ") AS sd JOIN"
				+ " ("
					+ "SELECT from_epsg, to_epsg FROM transf_params UNION SELECT to_epsg, from_epsg FROM transf_params"
				+ ") AS td"
				+ " ON sd.to_epsg = td.from_epsg";

		// UNION also removes duplicate EPSGs reached by several paths.
		final String queryMatchingAll = queryDirect + " UNION " + queryIndirect;

		final StringBuilder matchingEpsgs = new StringBuilder();

		final List<DatumItem> datums = new ArrayList<DatumItem>();
		try {
			Stmt stmt = db.prepare(queryMatchingAll);
			try {
				while(stmt.step()) {
					// Builds a comma-separated list such as "4258,4326" for the IN clause below.
					if (matchingEpsgs.length() > 0) {
						matchingEpsgs.append(",");
					}
					matchingEpsgs.append(stmt.column_int(0));
				}
			} finally {
				stmt.close();
			}
		} catch (jsqlite.Exception e) {
			Log.e(TAG, "Cannot load matching DATUM EPSG list");
		}


		// When no EPSG matched, the names query is skipped and the empty list is returned.
		if (matchingEpsgs.length() > 0) {
			final String queryDatums = "SELECT abbr_name, epsg FROM datums WHERE"
					+ " epsg IN (" + matchingEpsgs.toString() + ")"
					+" ORDER BY abbr_name";
			try {
				Stmt stmt = db.prepare(queryDatums);
				try {
					while(stmt.step()) {
						// Column 1 is the EPSG and column 0 is the name, matching the DatumItem
						// constructor's order.
						datums.add(new DatumItem(stmt.column_int(1), stmt.column_string(0)));
					}
				} finally {
					stmt.close();
				}
			} catch (jsqlite.Exception e) {
				Log.e(TAG, "Cannot load DATUMs");
			}
		}


		return datums;
	}


	@Override
	public void deliverResult(List<DatumItem> data) {
		// A result finished after the loader was stopped is dropped rather than delivered.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}


	@Override
	protected void onStartLoading() {
		// Nothing is cached, so each start reruns both queries.
		forceLoad();
	}
}
