/*
 * Toolbar item that starts the map's coordinate tool. Both entry points send the same local
 * broadcast, "mapView:startCoordinateTool", through the map's LocalBroadcastManager. The context
 * variant also attaches the pressed point as the "centerPoint" extra.
 */
package pl.com.norveno.android.apps.tmap.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.mlas.toolbar.ContextToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.MapToolStarter;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.MapComponent;

public class TMapCoordinateToolbasItem extends ToolbarItem implements ContextToolStarter, MapToolStarter {

    /**
     * Protected, so the factory in this package creates it.
     */
    protected TMapCoordinateToolbasItem() {
        super(R.drawable.coord, R.string.measure_coord_tool_title);
    }

    @Override
    public void startMapTool(MapComponent mapView) {
        Intent intent = new Intent("mapView:startCoordinateTool");
        mapView.getLocalBroadcastManager().sendBroadcast(intent);
    }

    @Override
    public void startContextTool(MapComponent mapView, PointF location) {
        Intent intent = new Intent("mapView:startCoordinateTool");
        // A copy is attached, so later changes to the caller's mutable PointF cannot alter the
        // extra that receivers read.
        PointF mapPoint = new PointF(location.x, location.y);
        intent.putExtra("centerPoint", mapPoint);
        mapView.getLocalBroadcastManager().sendBroadcast(intent);
    }

}
