/*
 * Toolbar button with its own icon and label that starts a search on the map. Started from the
 * toolbar, it sends its search action with no location, and started at a point from the context
 * menu, it sends the point along.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

public class SearchToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {
    /**
     * Defined here rather than in MapViewEventsExtended, but built on that class's prefix like the
     * other map view actions.
     */
    public static final String ACTION_START_SEARCH = MapViewEventsExtended.MAP_VIEW_PREFIX + "startSearch";

    public SearchToolbarItem() {
        super(R.drawable.ic_tool_search, R.string.tool_search);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        sendAction(mapView, ACTION_START_SEARCH, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, ACTION_START_SEARCH, location);
    }
}
