/*
 * Prepares map data and viewport state when a map view starts. initDb sets up the bitmap cache,
 * the local databases and the selected map in AppProperties, falling back to the first non-private
 * map, and then hands off to the loader listener. getMapLocationParams turns the stored last
 * centre, scale and SRID into a viewport for the current map SRID, reprojecting when they differ,
 * and saveLastMapLocation writes those values from a live view. The remaining methods show or
 * remove a single loading dialog under one tag and build the attribution text.
 */
package pl.com.norveno.android.mapview.commons;

import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.ReferenceSystemCompatibility;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.InitConfigType;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.utils.PrivateMapHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.properties.TCloudProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapLoaderTask;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.views.InitMapDialog;
import pl.com.norveno.android.tileproviders.BitmapLruCache;

public class MapLoaderHelper {

	private static final String TAG = "MapLoaderHelper";
	private static final String DIALOG_TAG = "loadingDialog";

	/**
	 * Returns the id of the map to load: preferredMapId unchanged when initDb is false or the
	 * stored choice is usable, otherwise the id of the fallback map. The bitmap cache is
	 * initialised in both cases.
	 */
	public static int initDb(MapViewBase mapView, int preferredMapId,
							 boolean initDb, MapLoaderTask.MapLoaderListener mapLoaderListener,
							 MetaDatabaseHelper metaDatabaseHelper) {
		Context appContext = mapView.getContext().getApplicationContext();
		BitmapLruCache.initInstance(appContext);
		if (initDb) {
			VectorDatabaseHelper.onVectorDbWasMoved(appContext);
			VectorDatabaseHelper.createFromAssets(appContext);
			AMLDatabase.initInstance(appContext);

			// The meta database is created before requestedMapExist queries it below, but only for
			// these three configurations.
			if (InitConfigType.TYPE_MLAS.equals(InitConfigType.getCurrentConfig(appContext)) ||
					InitConfigType.TYPE_TMAP.equals(InitConfigType.getCurrentConfig(appContext)) ||
					InitConfigType.TYPE_WAMBAF.equals(InitConfigType.getCurrentConfig(appContext))) {
				MetaDatabaseHelper.createFromAssets(appContext);
			}

			AppProperties appProperties = AppProperties.getInstance();
			// Short-circuits, so requestedMapExist runs only when map properties are already
			// initialised; an invalid-map flag forces the fallback even if the map exists.
			if (!appProperties.mapPropertiesInitialized() || !requestedMapExist(preferredMapId, metaDatabaseHelper) || appProperties.getInvalidMapId()) {
				Map map;
				try {
					Dao<Map, Integer> mapDao = metaDatabaseHelper.<Map, Integer>getDaoFor(Map.class);
					QueryBuilder<Map, Integer> queryBuilder = mapDao.queryBuilder();
					Where<Map, Integer> mapWhere = queryBuilder.where();
					mapWhere.eq("private", false);
					// queryForFirst returns null when no public map exists; the
					// NullPointerException from map.getId() is then rethrown as
					// IllegalStateException, like any query error.
					map = queryBuilder.queryForFirst();
					appProperties.setSelectedMapId(map.getId());
					appProperties.setSelectedMapCrs(map.getCrs());
					preferredMapId = map.getId();
					appProperties.setInvalidMapId(false);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}

			// Must follow AMLDatabase.initInstance, because it reads the proj4 definition for the
			// project EPSG code from that instance.
			appProperties.setProjectProj4Def(
					AMLDatabase.getInstance().getProj4StringFor(appProperties.getProjectEpsg()));

			// -1 means no OSM preview map id is stored yet; the map is looked up by its localised
			// name among private maps and its id is stored only if it is found. A SQL error is
			// logged and loading continues.
			if (TCloudProperties.getOSMMapId(mapView.getContext().getApplicationContext()) == -1) {
				try {
					Map map = PrivateMapHelper.getPrivateMapWithName(metaDatabaseHelper, mapView.getContext().getString(R.string.tcloud_osm_preview_map_name));
					if (map != null) {
						TCloudProperties.setOSMMapId(mapView.getContext().getApplicationContext(), map.getId());
					}
				} catch (SQLException e) {
					Log.e(TAG, "Not private maps, tCloud previews won't work");
				}
			}

			if (mapLoaderListener != null) {
				mapLoaderListener.initializeMapComponents();
			}
		}
		return preferredMapId;
	}

	public static boolean requestedMapExist(int requestedMapId, MetaDatabaseHelper metaDatabaseHelper) throws IllegalStateException {
		try {
			Dao<Map, Integer> mapDao = metaDatabaseHelper.<Map, Integer>getDaoFor(Map.class);
			Map requestedMap = mapDao.queryForId(requestedMapId);
			return requestedMap != null;
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public static Point getLastMapCenterPoint() {
		return new GeometryFactory().createPoint(new Coordinate(AppProperties.getInstance().getLastMapCenterX(), AppProperties.getInstance().getLastMapCenterY()));
	}

	/**
	 * A stored scale of -1 means no saved location and gives scale -1 with a null extent. With a
	 * matching SRID the saved point is used as is. Otherwise the point is reprojected and the
	 * scale re-estimated. If the transform throws IllegalStateException, or the point fails the
	 * validity or extent check, the result is the target SRS full extent with scale -1.
	 */
	public static MapViewportParams getMapLocationParams(int mapSrid) {
		Point lastMapPoint = getLastMapCenterPoint();
		MapPoint pointInPersistance = new MapPoint(lastMapPoint.getX(), lastMapPoint.getY());
		double estimatedScale = AppProperties.getInstance().getLastMapScale();
		MapExtent mapExtent = null;
		if (estimatedScale == -1) {
			return new MapViewportParams(-1, null);
		}

		int lastMapSrid = AppProperties.getInstance().getLastMapSrid();
		boolean invalidScaleAndPoint = false;
		if (lastMapSrid != mapSrid) {
			SRSTransformation srsTransformationTo = new SRSTransformation(pickSRS(lastMapSrid),
					pickSRS(mapSrid));
			try {
				pointInPersistance = srsTransformationTo.transform(pointInPersistance);
				if (!ReferenceSystemCompatibility.isMapPointCorrect(JtsGeometryHelper.createPoint(pointInPersistance)) ||
						!ReferenceSystemCompatibility.isGeometryInMapExtent(JtsGeometryHelper.createPoint(pointInPersistance), mapSrid)) {
					invalidScaleAndPoint = true;
				} else {
					estimatedScale = getEstimatedScale(srsTransformationTo, lastMapPoint, estimatedScale);
				}
			} catch (IllegalStateException e) {
				invalidScaleAndPoint = true;
			}
			if (invalidScaleAndPoint) {
				SpatialReferenceSystem srsTo = SpatialReferenceSystem.findBySRID(mapSrid);
				mapExtent = srsTo.getFullExtent();
				estimatedScale = -1;
			}
		}
		if (mapExtent == null) {
			// A 2-unit box centred on the point; for example, a point at (500000, 300000) gives
			// (499999, 299999, 500001, 300001).
			mapExtent = new MapExtent(pointInPersistance.x - 1, pointInPersistance.y - 1, pointInPersistance.x + 1, pointInPersistance.y + 1);
		}
		return new MapViewportParams(estimatedScale, mapExtent);
	}

	/**
	 * Converts a scale into the new SRS across a 256-pixel tile width. The line runs from
	 * lastMapPoint, still in old coordinates, to a point 256 * estimatedScale to its right; it is
	 * transformed, measured and divided by 256. For example, scale 2 gives a 512-unit line, and if
	 * it measures 600 after transformation the result is 2.34375.
	 */
	public static double getEstimatedScale(SRSTransformation srsTransformationTo, Point lastMapPoint, double estimatedScale) {
		GeometryFactory gf = new GeometryFactory();
		LineString lineString = gf.createLineString(new Coordinate[]{JtsGeometryHelper.createCoordinate(lastMapPoint), new Coordinate(lastMapPoint.getX() + 256 * estimatedScale, lastMapPoint.getY())});
		double lineInMapSRSLength = srsTransformationTo.getTransformation().transform(lineString).getLength();
		double tiles256px = 256;
		return lineInMapSRSLength / tiles256px;
	}

	public static SpatialReferenceSystem pickSRS(int prevSrid) {
		return SpatialReferenceSystem.findBySRID(prevSrid);
	}

	public static void showReloadingMap(AppCompatActivity activity, boolean byStartPage) {
		FragmentManager fragmentManager = activity.getSupportFragmentManager();
		DialogFragment dlgFragment;
		// Outside the start page a progress dialog with a message is shown; from the start page
		// InitMapDialog is used instead.
		if (!byStartPage) {
			dlgFragment = new ProgressInfoDialogFragment();
            ((ProgressInfoDialogFragment)dlgFragment).setProgressInfo(activity.getString(R.string.start_screen_progress_message));
		} else {
			dlgFragment = new InitMapDialog();
		}
		dlgFragment.setCancelable(false);

		FragmentTransaction transaction = fragmentManager.beginTransaction();
		// This literal equals DIALOG_TAG, so an earlier loading dialog is removed in the same
		// transaction and at most one stays added.
		Fragment prev = fragmentManager.findFragmentByTag("loadingDialog");
		if (prev != null) {
			transaction.remove(prev);
		}
		transaction.add(dlgFragment, DIALOG_TAG);
		// Nothing is committed while the activity is finishing; commitAllowingStateLoss lets the
		// commit go through even after the activity state has been saved.
		if (!activity.isFinishing()) {
			transaction.commitAllowingStateLoss();
		}
	}

	public static void hideReloadingMap(AppCompatActivity activity) {
		Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
		if (prev != null) {
			activity.getSupportFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
		}
	}

    /**
     * Synchronized on the class, so only one save runs at a time. It is skipped when the view is
     * null or uninitialised, has no map component, or its centre is invalid. The stored scale is
     * the resolution for the current scale index in the map reference system.
     */
    public static synchronized void saveLastMapLocation(MapViewBase mapView) {
        if(mapView != null && mapView.isInitialized()) {
            MapComponent mapComponent = mapView.getMapComponent();
            if (mapComponent != null) {
                final MapPoint mapCenter = mapComponent.getMapCenter();
                if (!mapCenter.isInvalid()) {
                    AppProperties.getInstance().setLastMapPlacement(mapCenter.x, mapCenter.y,
                            mapComponent.getMapViewSettings().getMapReferenceSystem().getScaleResolution(mapComponent.getScaleIndex()),
                            mapComponent.getMapViewSettings().getMapReferenceSystem().getSRID());
                }
            }
        }
    }

	/**
	 * Funkcja zwraca atrybucję mapy, która konstruowana jest z parametru
	 * 'attribution' mapy (lub atrybucji pierwszej warstwy wms) oraz
	 * atrybucji warstw wektorowych.
	 *
	 * @return String z atrybucją lub null
	 */
	public static String getAttributionFor(MetaDatabaseHelper ormHelper, Map map) throws SQLException {
		try {
			// Without an attribution of its own, the map takes the first WMS layer's attribution,
			// which may still be null.
			String attr = map.getAttribution();
			if (StringUtils.isNullOrEmpty(map.getAttribution())) {
				attr = QueryHelper.getAttributionOfFirstLayerByType(
						ormHelper, map.getId(), Layer.LayerType.WMS);
			}

			String vectorAttr = QueryHelper.getAnyVectorLayerAttribution(ormHelper, map.getId());
			// Vector attribution is appended after a newline, so with no other attribution the
			// result starts with that newline. Without vector attribution the earlier value is
			// returned as it is, possibly null.
			if (vectorAttr != null) {
				if(null == attr) {
					attr = "";
				}
				attr += "\n" + vectorAttr;
			}

			return attr;
		} catch (IllegalStateException e) {
			Log.w(TAG, "Error while initializing map: " + e.getMessage());
			return null;
		}
	}

	/**
	 * Result of getMapLocationParams. Scale -1 with a null extent means no saved location. Scale
	 * -1 with an extent means the saved point could not be placed, and the extent is the full
	 * extent of the map SRS.
	 */
	public static class MapViewportParams {
		public final MapExtent mapExtent;
		public final double estimatedScale;

		public MapViewportParams(double estimatedScale, MapExtent mapExtent) {
			this.mapExtent = mapExtent;
			this.estimatedScale = estimatedScale;
		}
	}
}
