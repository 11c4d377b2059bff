/*
 * Toolbar button with its own icon and label that starts Mtaks identification. Started from the
 * toolbar, it sends the map view's Mtaks identification action with no location. Started from the
 * context menu at a map point, it sends that same action with the point, so both paths reach one
 * handler.
 */
package pl.com.norveno.android.libs.mlasextension.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

public class MtaksIdentificationToolbarItem extends ToolbarItem implements MapToolStarter, ContextToolStarter {

    public MtaksIdentificationToolbarItem() {
        super(R.drawable.ic_tool_mtaks_identification, R.string.tool_mtaks_identification);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        // From the toolbar there is no picked point, so the location is null.
        sendAction(mapView, MapViewEventsExtended.ACTION_START_MTAKS_IDENTIFICATION, null);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        sendAction(mapView, MapViewEventsExtended.ACTION_START_MTAKS_IDENTIFICATION, location);
    }
}
