/*
 * Lets a toolbar item start its tool on the whole map.
 */
package pl.com.norveno.android.libs.mlas.toolbar;

import pl.com.norveno.android.mapview.MapComponent;

public interface MapToolStarter {
    void startMapTool(MapComponent mapView);
}
