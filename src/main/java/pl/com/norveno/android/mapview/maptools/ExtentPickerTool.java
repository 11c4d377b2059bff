/*
 * Turns two valid taps into an axis-aligned rectangle and writes it as a closed WKT polygon in the
 * project's system. When the selected map system differs, it converts the rectangle's corners into
 * that system. It then broadcasts the extent, the polygon and the project's EPSG code on the map's
 * local broadcast manager. The first tap is only remembered. The second tap sends the broadcast
 * and then calls onExtentPicked, which ends the tool unless a subclass overrides it.
 */
package pl.com.norveno.android.mapview.maptools;

import android.content.Intent;

import java.util.Locale;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapViewEvents;

/**
 * Picks an extent from two corners the user taps and announces it ("mapView:extentPicked") with
 * the extent in the system of the map ("mapExtent"), its outline as WKT ("geometyParameter") and
 * the project's system that the outline is in ("geometryEPSG"), then ends.
 */
public class ExtentPickerTool extends CustomMapToolBase {
    public static final String MAP_EXTENT_EXTRA = "mapExtent";
    public static final String GEOMETRY_EXTRA = "geometyParameter";
    public static final String GEOMETRY_EPSG_EXTRA = "geometryEPSG";

    /**
     * The first corner stays set after an extent is picked, so in a subclass that keeps running,
     * every later tap pairs with this same first corner.
     */
    private MapPoint corner;

    @Override
    public boolean onMapTap(MapPoint point) {
        if (point.isInvalid()) {
            return false;
        }
        if (corner == null) {
            corner = point;
            return true;
        }
        // Min and max order the corners whatever the tap order: taps at (10, 20) then (4, 30) give
        // minX 4, minY 20, maxX 10, maxY 30.
        MapExtent extent = new MapExtent(Math.min(corner.x, point.x), Math.min(corner.y, point.y),
                Math.max(corner.x, point.x), Math.max(corner.y, point.y));
        // Locale.ENGLISH keeps the decimal point a dot. The fifth vertex repeats the first, which
        // closes the ring.
        String outline = String.format(Locale.ENGLISH, "POLYGON((%1$f %2$f, %3$f %2$f, %3$f %4$f, %1$f %4$f, %1$f %2$f))",
                extent.minX, extent.minY, extent.maxX, extent.maxY);
        int projectEpsg = AppProperties.getInstance().getProjectEpsg();
        int mapCrs = AppProperties.getInstance().getSelectedMapCrs();
        MapExtent mapExtent = extent;
        // Only the south-west and north-east corners are transformed, so the map extent is the box
        // spanned by those two converted points.
        if (mapCrs != projectEpsg) {
            SRSTransformation toMap = new SRSTransformation(projectEpsg, mapCrs);
            MapPoint southWest = toMap.transform(new MapPoint(extent.minX, extent.minY));
            MapPoint northEast = toMap.transform(new MapPoint(extent.maxX, extent.maxY));
            mapExtent = new MapExtent(southWest.x, southWest.y, northEast.x, northEast.y);
        }
        getMapView().getMapComponent().getLocalBroadcastManager().sendBroadcast(new Intent(getPickedAction())
                .putExtra(MAP_EXTENT_EXTRA, mapExtent)
                .putExtra(GEOMETRY_EXTRA, outline)
                .putExtra(GEOMETRY_EPSG_EXTRA, projectEpsg));
        onExtentPicked();
        return true;
    }

    /**
     * The action that announces the picked extent.
     */
    protected String getPickedAction() {
        return MapViewEvents.EVENT_EXTENT_PICKED;
    }

    protected void onExtentPicked() {
        finishTool();
    }
}
