package pl.com.norveno.android.libs.mlas.toolbar;

import android.content.Intent;
import android.graphics.PointF;

import pl.com.norveno.android.mapview.MapComponent;

/**
 * A button of the map's toolbars: its icon and title. An item starts its tool by sending the
 * tool's "mapView:" action; a context item adds the point it was opened at as "centerPoint".
 */
public abstract class ToolbarItem {
    public static final String CENTER_POINT_EXTRA = "centerPoint";

    private final int iconRes;
    private final int titleRes;

    protected ToolbarItem(int iconRes, int titleRes) {
        this.iconRes = iconRes;
        this.titleRes = titleRes;
    }

    public int getIconRes() {
        return iconRes;
    }

    public int getTitleRes() {
        return titleRes;
    }

    protected static void sendAction(MapComponent mapView, String action, PointF centerPoint) {
        Intent intent = new Intent(action);
        if (centerPoint != null) {
            intent.putExtra(CENTER_POINT_EXTRA, new PointF(centerPoint.x, centerPoint.y));
        }
        mapView.getLocalBroadcastManager().sendBroadcast(intent);
    }
}
