package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * A tool that works on the map while it runs: it is attached to the map view, gets the points the
 * user taps and ends on back.
 */
public interface CustomMapTool {

    void attachMapView(MapViewBase mapView);

    /**
     * @return whether the tool took the tap
     */
    boolean onMapTap(MapPoint point);

    void onBackPressed();

    /**
     * Lets go of what the tool holds on the map.
     */
    void recycle();
}
