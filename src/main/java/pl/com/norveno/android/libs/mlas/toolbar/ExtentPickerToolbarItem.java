/*
 * Starts the extent picker by broadcasting its action through the map view's local broadcast
 * manager. The map toolbar sends it without a point; a context start adds the chosen location as
 * the centre point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.MapComponent;

public class ExtentPickerToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

    public ExtentPickerToolbarItem() {
        super(R.drawable.ic_tool_extent_picker, R.string.tool_extent_picker);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        sendAction(mapView, MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL, location);
    }
}
