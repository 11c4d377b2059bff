package pl.com.norveno.android.mapview.maptools;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;

/**
 * The common work of the map tools: attached to a map view the tool executes and puts its buttons
 * in the map's toolbar, back finishes it and the executor recycles it.
 */
public abstract class CustomMapToolBase implements CustomMapTool {
    protected final String tag = getClass().getSimpleName();
    private MapViewBase mapView;
    private boolean recycled;
    private final List<ImageButton> toolbarButtons = new ArrayList<>();

    public CustomMapToolBase() {
    }

    /**
     * A tool taken up from its saved state.
     */
    public CustomMapToolBase(Bundle savedState) {
        onRestoreInstanceState(savedState);
    }

    @Override
    public void attachMapView(MapViewBase mapView) {
        this.mapView = mapView;
        executeTool();
        addMapToolbarItems(mapView);
    }

    /**
     * Puts the tool's buttons in the map's toolbar; whether the tool shows any.
     */
    public boolean addMapToolbarItems(MapViewBase mapView) {
        return !toolbarButtons.isEmpty();
    }

    /**
     * A button of the tool in the map's toolbar, in place of the toolbar's own while the tool
     * runs.
     */
    protected ImageButton addImageButtonToMapToolbar(MapViewBaseWithToolbar mapView, String description, int drawableRes, boolean enabled,
                                                     View.OnClickListener listener, View.OnLongClickListener longListener) {
        ImageButton button = new ImageButton(mapView.getContext());
        button.setImageResource(drawableRes);
        button.setContentDescription(description);
        button.setEnabled(enabled);
        button.setOnClickListener(listener);
        button.setOnLongClickListener(longListener);
        mapView.getToolbarView().addToolButton(button);
        toolbarButtons.add(button);
        return button;
    }

    /**
     * Takes the tool's buttons out of the map's toolbar.
     */
    protected void clearToolbar() {
        if (mapView instanceof MapViewBaseWithToolbar) {
            for (ImageButton button : toolbarButtons) {
                ((MapViewBaseWithToolbar) mapView).getToolbarView().removeToolButton(button);
            }
        }
        toolbarButtons.clear();
    }

    protected MapViewBase getMapView() {
        return mapView;
    }

    protected MapComponent getMapComponent() {
        return mapView == null ? null : mapView.getMapComponent();
    }

    protected boolean isRecycled() {
        return recycled;
    }

    /**
     * Whether the map's own navigation of this kind works while the tool runs.
     */
    public boolean isNavigationToolAllowed(MapToolType toolType) {
        return true;
    }

    protected void finish() {
        finishTool();
    }

    protected void stopCustomTool() {
        finishTool();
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
        clearToolbar();
        recycleTool();
        recycled = true;
    }

    protected void recycleTool() {
    }
}
