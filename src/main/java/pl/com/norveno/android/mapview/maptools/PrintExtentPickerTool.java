package pl.com.norveno.android.mapview.maptools;

import pl.com.norveno.android.mapview.commons.MapViewEvents;

/**
 * Picks the extent of the map to print, announced as "mapView:printMapextentPicked" with the
 * extent picker's extras. The tool keeps running until the map view, taking the extent, ends it.
 */
public class PrintExtentPickerTool extends ExtentPickerTool {

    @Override
    protected String getPickedAction() {
        return MapViewEvents.ACTION_PRINT_MAP_EXTENT;
    }

    @Override
    protected void onExtentPicked() {
    }
}
