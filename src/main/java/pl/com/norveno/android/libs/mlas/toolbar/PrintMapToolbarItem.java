/*
 * Asks the map to print by broadcasting the print action. A context start adds the chosen location
 * as the centre point, while a map toolbar start sends none.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.MapComponent;

public class PrintMapToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

    public PrintMapToolbarItem() {
        super(R.drawable.ic_tool_print, R.string.tool_print_map);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        sendAction(mapView, MapViewEvents.ACTION_PRINT_MAP, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, MapViewEvents.ACTION_PRINT_MAP, location);
    }
}
