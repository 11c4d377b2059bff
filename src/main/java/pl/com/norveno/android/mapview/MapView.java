package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.infopanels.InfoPanelManager;
import pl.com.norveno.android.mapview.infopanels.InfoPanelView;
import pl.com.norveno.android.mapview.maptools.GotoPointTool;
import pl.com.norveno.android.mapview.maptools.MeasureTool;

/**
 * The map with its controls on it: the info panels, the track log shortcut and the map's toolbar;
 * it runs the measure and go-to tools that the toolbars start.
 */
public class MapView extends MapViewBase {
    private final InfoPanelManager infoPanelManager;

    private final BroadcastReceiver measureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (GotoPointToolbarItem.ACTION_START_GOTO_POINT.equals(intent.getAction())) {
                PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                getMapToolExecutor().start(new GotoPointTool(pixel == null ? null : mapComponent.toMapPoint(pixel)));
            } else {
                getMapToolExecutor().start(new MeasureTool(MapViewEvents.ACTION_START_MEASURE_AREA.equals(intent.getAction())));
            }
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_map, this, true);
        infoPanelManager = new InfoPanelManager((InfoPanelView) findViewById(R.id.map_info_panel), context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(MapViewEvents.ACTION_START_MEASURE_LINE);
        filter.addAction(MapViewEvents.ACTION_START_MEASURE_AREA);
        filter.addAction(GotoPointToolbarItem.ACTION_START_GOTO_POINT);
        localBroadcastManager.registerReceiver(measureReceiver, filter);
    }

    @Override
    protected void onDetachedFromWindow() {
        localBroadcastManager.unregisterReceiver(measureReceiver);
        super.onDetachedFromWindow();
    }

    /**
     * The info panels shown on the map.
     */
    public InfoPanelManager getInfoPanelManager() {
        return infoPanelManager;
    }

    public FragmentManager getFragmentManager() {
        return ((FragmentActivity) getContext()).getSupportFragmentManager();
    }
}
