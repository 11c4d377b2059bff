package pl.com.norveno.android.mapview;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

/**
 * The app's map: the state the map view and its tools share, and the local broadcast manager over
 * which the tools send their "mapView:" actions.
 */
public class MapComponent {
    private static MapComponent instance;

    private final LocalBroadcastManager localBroadcastManager;

    private MapComponent(Context context) {
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
    }

    public static void initInstance(Context context) {
        instance = new MapComponent(context);
    }

    public static MapComponent getInstance() {
        return instance;
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }
}
