package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.MapViewBase;

/**
 * Runs one map tool at a time on a map view: a tool started ends the one before.
 */
public class MapToolExecutor {
    private final MapViewBase mapView;
    private CustomMapTool executing;

    public MapToolExecutor(MapViewBase mapView) {
        this.mapView = mapView;
    }

    public void start(CustomMapTool tool) {
        stop(executing);
        executing = tool;
        tool.attachMapView(mapView);
    }

    public void stop(CustomMapTool tool) {
        if (tool != null && tool == executing) {
            executing = null;
            tool.recycle();
        }
    }

    public CustomMapTool getExecutingCustomTool() {
        return executing;
    }
}
