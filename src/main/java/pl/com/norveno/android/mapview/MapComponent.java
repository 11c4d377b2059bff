package pl.com.norveno.android.mapview;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The app's map: the state the map view and its tools share, and the local broadcast manager over
 * which the tools send their "mapView:" actions.
 */
public class MapComponent {
    public static final String REFRESH_VIEW = "mapView:refreshView";
    private static MapComponent instance;

    private final LocalBroadcastManager localBroadcastManager;
    private final GpsMapComponent gpsComponent;
    private MapExtent visibleExtent;

    private MapComponent(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        gpsComponent = new GpsMapComponent(context);
    }

    public static void initInstance(Context context) {
        instance = new MapComponent(context);
    }

    public static MapComponent getInstance() {
        return instance;
    }

    /**
     * Whether the map has a project to show.
     */
    public boolean isInitialized() {
        return AppProperties.getInstance().getCurrentProjectName() != null;
    }

    /**
     * Makes the map show the extent.
     */
    public void zoomToExtent(MapExtent extent) throws InvalidExtentException {
        if (extent == null || !(extent.getWidth() >= 0 && extent.getHeight() >= 0)) {
            throw new InvalidExtentException("Cannot show the extent " + (extent == null ? null : extent.serialize()));
        }
        visibleExtent = extent;
    }

    public MapExtent getVisibleExtent() {
        return visibleExtent;
    }

    /**
     * Drops what the map drew of the measurement layers; with refresh the map view redraws them.
     */
    public void clearMeasurementCache(boolean refresh) {
        if (refresh) {
            localBroadcastManager.sendBroadcast(new Intent(REFRESH_VIEW));
        }
    }

    /**
     * Drops the map's drawn tiles; with refresh the map view redraws them.
     */
    public void clearMemoryCache(boolean refresh) {
        clearMeasurementCache(refresh);
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    public GpsMapComponent getGpsComponent() {
        return gpsComponent;
    }
}
