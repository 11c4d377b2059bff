/*
 * Starts the line measuring tool by sending its action through the map view's local broadcasts.
 * Started from the map toolbar it carries no point; a context start adds the chosen location as
 * the centre point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.MapComponent;

public class MeasureLineToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

    public MeasureLineToolbarItem() {
        super(R.drawable.ic_tool_measure_line, R.string.tool_measure_line);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        sendAction(mapView, MapViewEvents.ACTION_START_MEASURE_LINE, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, MapViewEvents.ACTION_START_MEASURE_LINE, location);
    }
}
