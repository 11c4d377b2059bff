/*
 * Starts the go-to-point tool by broadcasting an action named with the map view's event prefix.
 * From the map toolbar it carries no point; a context start adds the pressed location as the
 * centre point extra.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.MapComponent;

public class GotoPointToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {
    public static final String ACTION_START_GOTO_POINT = MapViewEvents.MAP_VIEW_PREFIX + "startGotoPoint";

    public GotoPointToolbarItem() {
        super(R.drawable.ic_tool_goto_point, R.string.tool_goto_point);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        sendAction(mapView, ACTION_START_GOTO_POINT, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, ACTION_START_GOTO_POINT, location);
    }
}
