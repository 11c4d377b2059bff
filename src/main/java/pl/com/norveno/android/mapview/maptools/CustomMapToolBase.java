package pl.com.norveno.android.mapview.maptools;

import android.os.Bundle;

import pl.com.norveno.android.geo.MapPoint;
import pl.com.norveno.android.mapview.MapViewBase;

/**
 * The common work of the map tools: attached to a map view the tool executes, back finishes it
 * and the executor recycles it.
 */
public abstract class CustomMapToolBase implements CustomMapTool {
    private MapViewBase mapView;

    @Override
    public void attachMapView(MapViewBase mapView) {
        this.mapView = mapView;
        executeTool();
    }

    protected MapViewBase getMapView() {
        return mapView;
    }

    protected void executeTool() {
    }

    @Override
    public boolean onMapTap(MapPoint point) {
        return false;
    }

    protected boolean invalidateMapView() {
        if (mapView == null) {
            return false;
        }
        mapView.invalidate();
        return true;
    }

    public void onSaveInstanceState(Bundle bundle) {
    }

    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * Ends the tool: the map's executor lets it go.
     */
    protected void finishTool() {
        if (mapView != null) {
            mapView.getMapToolExecutor().stop(this);
        }
    }

    @Override
    public void onBackPressed() {
        finishTool();
    }

    @Override
    public final void recycle() {
        recycleTool();
        mapView = null;
    }

    protected void recycleTool() {
    }
}
