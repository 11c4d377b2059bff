/*
 * Lets a toolbar item start its tool at a chosen map point.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;

public interface ContextToolStarter {
    void startContextTool(MapComponent mapView, PointF location);
}
