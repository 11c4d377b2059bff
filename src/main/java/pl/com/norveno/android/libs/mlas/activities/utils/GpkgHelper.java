/*
 * Registers the raster tables of a GeoPackage file as layers of the current map in the metadata
 * database. registerLayer first runs loadGpkgData. That call opens the file and checks that a tile
 * matrix set uses the project's CRS and that no table is already registered from the same file. If
 * both checks pass, it fills layerNameWithIds with the tables in that CRS. registerLayer then
 * reopens the file, finds or creates the GeoPackage record, and for each table in the CRS creates
 * the raster data, its Layer and a MapLayer. The CRS used for filtering is read once in the
 * constructor; validation failures appear as a toast.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class GpkgHelper {
	private static final String TAG = "GpkgHelper";
	private final Context context;
	private  final MetaDatabaseHelper helper;
	/**
	 * Keyed by table name. Each entry holds a numeric id and the name later given to the map
	 * layer, which is the table name itself.
	 */
	private final HashMap<String, LayerWithName> layerNameWithIds = new HashMap<>();

	public GpkgHelper(MetaDatabaseHelper helper, Context context) {
		this.helper = helper;
		this.context = context;
		this.currentEpsg = AppProperties.getInstance().getSelectedMapCrs();
	}

	/**
	 * Project CRS code captured when the helper is built; contentCrsEquals calls in this class
	 * always compare against this value.
	 */
	private final int currentEpsg;

	public boolean registerLayer(String paths) {
		// The loop below takes visible names from layerNameWithIds. Only this call fills that map,
		// and only when both validations pass; otherwise nothing is registered.
		if (!loadGpkgData(paths, false)) {
			return false;
		}
		GeoPackageDatabase gpkg = new GeoPackageDatabase();
		gpkg.openDb(paths);
		try {
			// Files inside the current project directory are stored by name only
			if (new File(paths).getParentFile().getAbsolutePath().equalsIgnoreCase(new File(AppProperties.getInstance().getProjectsPath(),AppProperties.getInstance().getCurrentProjectName()).getAbsolutePath())){
				paths = new File(paths).getName();
			}
			// Looks the record up by the stored name, so a file in the project directory matches
			// on its file name and any other file matches on the path as given.
			GeoPackage geoPackage = helper.getDaoFor(GeoPackage.class).queryBuilder().selectColumns("id").where().eq("db_name", paths).queryForFirst();
			if (geoPackage == null){
				geoPackage = new GeoPackage();
				geoPackage.setDbName(paths);
				helper.getDaoFor(GeoPackage.class).create(geoPackage);
			}
			for (GpkgContents c : gpkg.getAllContents()) {
				// Uses the same CRS filter as getAllLayers, so every table that reaches the name
				// lookup below has an entry in layerNameWithIds.
				if (!contentCrsEquals(gpkg, c, currentEpsg)){
					continue;
				}
				LayerRasterGeoPackage layerRaster = new LayerRasterGeoPackage();
				layerRaster.setCrs(this.currentEpsg);
				layerRaster.setDataTableName(c.tableName);
				layerRaster.setDb(geoPackage);
				layerRaster.setDataExtent(gpkg.getLayerExtent(c.tableName).serialize());
				helper.getDaoFor(LayerRasterGeoPackage.class).create(layerRaster);
				Layer l = layerRaster.createCorespondingLayer(helper, c.tableName);
				Map currentMap = QueryHelper.getCurrentMap(helper);
				MapLayer ml = new MapLayer();
				ml.setMap(currentMap);
				ml.setName(layerNameWithIds.get(c.tableName).visibleName);

				// Each new map layer gets order key 1, with prepareFirstOrderKey run for the
				// current map and raster type just before it.
				QueryHelper.prepareFirstOrderKey(helper, currentMap.getId(),
						Layer.LayerType.GP_RASTER.toString());
				ml.setOrderKey(1);
				ml.setLayer(l);
				helper.getDaoFor(MapLayer.class).create(ml);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
			return false;
		} finally {
			gpkg.closeDb();
		}
		return true;
	}

	/**
	 * Opens the file only to validate it and collect names, and closes it in finally. Returns true
	 * only when both checks report no error. Otherwise it toasts the error string resource, with
	 * the reference-system error winning over the already-added one. A SQLException also yields
	 * false, without a toast.
	 */
	private boolean loadGpkgData(String paths, boolean batch) {
		GeoPackageDatabase gpkg = new GeoPackageDatabase();
		gpkg.openDb(paths);
		try {
			Integer srsError = validateReferenceSystem(gpkg);
			Integer newLayersError = validateNewLayers(paths, gpkg);

			if (srsError == null && newLayersError == null) {
				getAllLayers(gpkg, batch);
				return true;
			} else {
				Toast.makeText(context, srsError != null ? srsError : newLayersError, Toast.LENGTH_LONG).show();
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} finally {
			gpkg.closeDb();
		}
		return false;
	}

	/**
	 * With batch false the key passed to getNextId is null, so each table gets a new sequential
	 * id. With batch true, the id already stored under the table name is reused.
	 */
	private void getAllLayers(GeoPackageDatabase gpkg, boolean batch) {
		for (GpkgContents c : gpkg.getAllContents()) {

			if (contentCrsEquals(gpkg, c, currentEpsg)) {
				final String key = batch ? c.tableName : null;
				final int id = getNextId(key);
				LayerWithName layerWithName = new LayerWithName(id, c.tableName);
				putLayerNameWithId(c.tableName, layerWithName);
			}
		}
	}

	private int getNextId(final String key) {
		// A sequential id is the map size plus one: an empty map gives 1, and two entries give 3.
		return TextUtils.isEmpty(key) ? layerNameWithIds.keySet().size() + 1 : layerNameWithIds.get(key).id;
	}

	private void putLayerNameWithId(String key, LayerWithName layerWithName) {
		layerNameWithIds.put(key, layerWithName);
	}

	private boolean contentCrsEquals(GeoPackageDatabase gpkg, GpkgContents content,
			int systemCrs) {
		return gpkg.getSpatialRefSys(content.srsId).organizationCoordsysId.equals(systemCrs);
	}

	private class LayerWithName {
		public final Integer id;
		public String visibleName;

		public LayerWithName(Integer id, String visibleName) {
			this.id = id;
			this.visibleName = visibleName;
		}
	}

	/**
	 * Valid when at least one tile matrix set's SRS has the selected CRS code. Returns an error
	 * string resource id, or null when valid.
	 */
	private Integer validateReferenceSystem(GeoPackageDatabase gpkg) {
		int projectEpsg = AppProperties.getInstance().getSelectedMapCrs();
		boolean valid = false;

		for (GpkgTileMatrixSet tileMatrixSet : gpkg.getAllTileMatrixSets()) {
			if (gpkg.getSpatialRefSys(tileMatrixSet.srsId).organizationCoordsysId.equals(projectEpsg)) {
				valid = true;
				break;
			}
		}

		return valid ? null : R.string.add_raster_gpkg_invalid_srs;
	}

	/**
	 * Returns null when no raster layer from this file is registered. Otherwise, any content table
	 * whose name equals such a layer's table yields the already-added error. For example, an
	 * existing layer on table a and a file containing table a is rejected.
	 */
	private Integer validateNewLayers(String gpkgDbPath, GeoPackageDatabase geoPackageDatabase)
			throws SQLException {

		List<Layer> specificDbLayers = QueryHelper.getLayersByType(helper, Layer.LayerType.GP_RASTER);
		specificDbLayers = getLayersFromSpecificDb(gpkgDbPath, specificDbLayers);
		if (specificDbLayers.isEmpty()) {
			return null;
		}
		Integer errorMsg = null;
		boolean valid = false;
		for (GpkgContents gpkgContent : geoPackageDatabase.getAllContents()) {
			for (Layer l : specificDbLayers) {
				if (((LayerRasterGeoPackage) l.getData()).getDataTableName().equals(gpkgContent.tableName)) {
					valid = true;
				}
			}
		}
		if (valid) {
			errorMsg = R.string.add_raster_gpkg_already_added;
		}
		return errorMsg;
	}

	/**
	 * Keeps the raster layers whose GeoPackage record resolves to this file. getLayerData runs for
	 * each layer before its data is read. The absolute path is compared as a plain string with the
	 * path given.
	 */
	private List<Layer> getLayersFromSpecificDb(String gpkgDbPath, List<Layer> gpkgLayers)
			throws SQLException {
		List<Layer> validLayers = new ArrayList<Layer>();
		for (Layer l : gpkgLayers) {
			QueryHelper.getLayerData(helper, l);

			String thisLayerDbAbsolutePath = ((LayerRasterGeoPackage) l.getData()).getDb()
					.getDbFile().getAbsolutePath();
			if (thisLayerDbAbsolutePath.equals(gpkgDbPath)) {
				validLayers.add(l);
			}
		}
		return validLayers;
	}
}
