package pl.com.norveno.android.mapview;

import android.os.AsyncTask;
import android.util.Log;

import java.sql.SQLException;

import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;

/**
 * Loads the project's map behind the loading dialog: MapLoaderHelper prepares the databases and
 * a map that exists, in the background; then the map shows its last placement, brought from the
 * map's reference system into the project's, which the map view shows, and the screen gets the
 * map's attribution.
 */
public class MapLoaderTask extends AsyncTask<Void, Void, String> {
    private static final String TAG = MapLoaderTask.class.getSimpleName();

    /**
     * Sets up what the map shows once the databases are ready; called on the loading thread.
     */
    public interface MapLoaderListener {
        void initializeMapComponents();
    }

    private final MLasMainActivity activity;
    private final MapViewBase mapView;
    private final boolean byStartPage;
    private MapLoaderHelper.MapViewportParams viewport;

    public MapLoaderTask(MLasMainActivity activity, MapViewBase mapView, boolean byStartPage) {
        this.activity = activity;
        this.mapView = mapView;
        this.byStartPage = byStartPage;
    }

    @Override
    protected void onPreExecute() {
        MapLoaderHelper.showReloadingMap(activity, byStartPage);
    }

    @Override
    protected String doInBackground(Void... params) {
        int mapId = MapLoaderHelper.initDb(mapView, AppProperties.getInstance().getSelectedMapId(), true, mapView, activity.getHelper());
        viewport = MapLoaderHelper.getMapLocationParams(AppProperties.getInstance().getSelectedMapCrs());
        try {
            return MapLoaderHelper.getAttributionFor(activity.getHelper(), QueryHelper.getMap(activity.getHelper(), mapId));
        } catch (SQLException e) {
            Log.w(TAG, "Cannot read the map's attribution", e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String attribution) {
        if (activity.isDestroyed()) {
            // the screen was rebuilt while the map loaded; its new instance loads the map again
            return;
        }
        MapLoaderHelper.hideReloadingMap(activity);
        if (viewport.mapExtent != null) {
            SRSTransformation toProject = mapView.getMapComponent().fromMapSystem();
            MapPoint center = viewport.mapExtent.getCenter();
            MapPoint southWest = toProject.transform(new MapPoint(viewport.mapExtent.minX, viewport.mapExtent.minY));
            MapPoint northEast = toProject.transform(new MapPoint(viewport.mapExtent.maxX, viewport.mapExtent.maxY));
            mapView.getMapComponent().setMapExtent(new MapExtent(southWest.x, southWest.y, northEast.x, northEast.y),
                    viewport.estimatedScale == -1 ? -1
                            : MapLoaderHelper.getEstimatedScale(toProject, JtsGeometryHelper.createPoint(center), viewport.estimatedScale));
            mapView.invalidate();
        }
        activity.onMapLoaded(attribution);
    }
}
