package pl.com.norveno.android.mapview;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The app's map: the state the map view and its tools share, and the local broadcast manager over
 * which the tools send their "mapView:" actions.
 */
public class MapComponent {
    private static MapComponent instance;

    private final LocalBroadcastManager localBroadcastManager;
    private final GpsMapComponent gpsComponent;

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

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    public GpsMapComponent getGpsComponent() {
        return gpsComponent;
    }
}
