/*
 * Zooms the map to a one-kilometre extent by broadcasting the matching action. Started from the
 * map toolbar it carries no point; a context start adds the chosen location as the centre point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.MapComponent;

public class ZoomToOneKmExtentToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

    public ZoomToOneKmExtentToolbarItem() {
        super(R.drawable.ic_tool_zoom_1km, R.string.tool_zoom_1km);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        sendAction(mapView, MapViewEvents.ACTION_ZOOM_TO_1KM_EXTENT, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, MapViewEvents.ACTION_ZOOM_TO_1KM_EXTENT, location);
    }
}
