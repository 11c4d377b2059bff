/*
 * MapView inflates its controls into itself and builds the info panel manager over the inflated
 * panel view. While it is attached to a window, it listens for tool-start broadcasts and for GPS
 * updates. Each tool action starts a new tool through the map tool executor, and GPS events add,
 * refresh or remove a single fix panel. The registrations made in onAttachedToWindow are undone in
 * onDetachedFromWindow, so both listeners work only while the view is attached.
 */
package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.LayoutInflater;


import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.maptools.SearchTool;
import pl.com.norveno.android.libs.mlasextension.toolbar.SearchToolbarItem;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.infopanels.InfoPanelManager;
import pl.com.norveno.android.mapview.infopanels.InfoPanelView;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.mapview.maptools.GotoPointTool;
import pl.com.norveno.android.mapview.maptools.MeasureTool;

/**
 * The map with its controls on it: the info panels, the track log shortcut and the map's toolbar;
 * it runs the measure, go-to, search and extent picker tools that the toolbars start, and shows
 * the GPS fix while the GPS is on.
 */
public class MapView extends MapViewBaseWithToolbar {
    private final InfoPanelManager infoPanelManager;

    private final BroadcastReceiver measureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mapComponent != MapComponent.getInstance()) {
                // a map view of an app instance whose map component was replaced
                return;
            }
            // Only the five actions in the filter built in onAttachedToWindow reach this receiver,
            // so the final else sees just the two measure actions.
            if (MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL.equals(intent.getAction())) {
                getMapToolExecutor().start(new ExtentPickerTool());
            } else if (SearchToolbarItem.ACTION_START_SEARCH.equals(intent.getAction())) {
                getMapToolExecutor().start(new SearchTool());
            } else if (GotoPointToolbarItem.ACTION_START_GOTO_POINT.equals(intent.getAction())) {
                PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                // With no pixel extra, the go-to tool gets a null point; otherwise the tapped
                // pixel is turned into a point of the visible map.
                getMapToolExecutor().start(new GotoPointTool(pixel == null ? null : mapComponent.toMapPoint(pixel)));
            } else {
                // The area action starts an area measurement; the line action, which is the only
                // other action left, passes false.
                getMapToolExecutor().start(new MeasureTool(MapViewEvents.ACTION_START_MEASURE_AREA.equals(intent.getAction())));
            }
        }
    };

    /**
     * The fix model last handed to the panel manager, or null while no fix panel is shown;
     * showGpsFix uses it to choose between adding and updating.
     */
    private GpsFixInfoModel gpsFixPanel;

    private final GpsMapComponent.GpsDataChangedListener gpsFixListener = new GpsMapComponent.GpsDataChangedListener() {
        @Override
        public void onStartUpdatingGps() {
            showGpsFix(mapComponent.getGpsComponent());
        }

        @Override
        public void onStopUpdatingGps() {
            // Resetting to null makes the next GPS start add a new panel rather than update the
            // removed one.
            if (gpsFixPanel != null) {
                infoPanelManager.removePanel(gpsFixPanel);
                gpsFixPanel = null;
            }
        }

        @Override
        public void onDataChanged(GpsMapComponent gps) {
            showGpsFix(gps);
        }
    };

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(getLayoutResource(), this, true);
        // This runs after the inflate call, because findViewById finds the panel only once the
        // layout is inflated.
        infoPanelManager = new InfoPanelManager((InfoPanelView) findViewById(R.id.map_info_panel), context);
        updateMapViewControlsState();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(MapViewEvents.ACTION_START_MEASURE_LINE);
        filter.addAction(MapViewEvents.ACTION_START_MEASURE_AREA);
        filter.addAction(GotoPointToolbarItem.ACTION_START_GOTO_POINT);
        filter.addAction(SearchToolbarItem.ACTION_START_SEARCH);
        filter.addAction(MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL);
        localBroadcastManager.registerReceiver(measureReceiver, filter);
        mapComponent.getGpsComponent().registerGpsDataChangedListener(gpsFixListener);
        // If the GPS is already on when the view attaches, the fix is shown at once rather than on
        // the next GPS event.
        if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
            showGpsFix(mapComponent.getGpsComponent());
        }
    }

    /**
     * The GPS fix panel, while the GPS is on and the app shows it: the fix's kind, satellites,
     * dilutions and errors.
     */
    private void showGpsFix(GpsMapComponent gps) {
        // When the panel is not offered, gpsFixPanel stays null and nothing is added.
        if (!GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
            return;
        }
        GpsFixInfoModel model = new GpsFixInfoModel();
        GpsPacketData data = gps.getLastGpsPacketData();
        model.setState(ResourcesHelper.getStringForEnum(getContext(), gps.getState()));
        // Without a position, the panel shows only the GPS state, with no dilutions, errors or
        // satellites.
        if (data != null && data.hasPosition()) {
            HashMap<String, String> values = new HashMap<>();
            // An English locale keeps the decimal point on every device; for example, an hdop of
            // 1.2345 shows as "1.2" and an hrms of 0.01234 shows as "0.012 m".
            values.put("hdop", String.format(Locale.ENGLISH, "%.1f", data.hdop));
            values.put("pdop", String.format(Locale.ENGLISH, "%.1f", data.pdop));
            values.put("hrms", String.format(Locale.ENGLISH, "%.3f m", data.hrms));
            values.put("vrms", String.format(Locale.ENGLISH, "%.3f m", data.vrms));
            model.setAllValues(values);
            model.setSats(getContext().getString(R.string.gps_fix_satellites, data.satellites));
        }
        // The first fix adds the panel and each later fix replaces its contents.
        if (gpsFixPanel == null) {
            infoPanelManager.addInfoPanel(model);
        } else {
            infoPanelManager.updateInfoPanel(model);
        }
        gpsFixPanel = model;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The receiver and listener registered on attach are removed here, before the superclass
        // detaches the view.
        localBroadcastManager.unregisterReceiver(measureReceiver);
        mapComponent.getGpsComponent().unregisterGpsDataChangedListener(gpsFixListener);
        super.onDetachedFromWindow();
    }

    /**
     * The layout of the map's controls.
     */
    protected int getLayoutResource() {
        // This is called from the constructor, so an override runs before the subclass's own
        // fields are initialised.
        return R.layout.view_map;
    }

    /**
     * The info panels shown on the map.
     */
    public InfoPanelManager getInfoPanelManager() {
        return infoPanelManager;
    }
}
