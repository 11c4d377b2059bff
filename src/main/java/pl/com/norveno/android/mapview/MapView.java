package pl.com.norveno.android.mapview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.Toast;

import java.io.File;

import java.util.HashMap;
import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.toolbar.GotoPointToolbarItem;
import pl.com.norveno.android.libs.mlas.toolbar.ToolbarItem;
import pl.com.norveno.android.libs.mlasextension.maptools.MtaksAddressIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.SearchTool;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.RoadIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyTool;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyToolDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.libs.mlasextension.toolbar.SearchToolbarItem;
import pl.com.norveno.android.mapview.commons.MapViewEvents;
import pl.com.norveno.android.mapview.infopanels.InfoPanelManager;
import pl.com.norveno.android.mapview.infopanels.InfoPanelView;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;
import pl.com.norveno.android.mapview.maptools.CustomMapTool;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.mapview.maptools.GotoPointTool;
import pl.com.norveno.android.mapview.maptools.MeasureTool;

/**
 * The map with its controls on it: the info panels, the track log shortcut and the map's toolbar;
 * it runs the measure, go-to, search, extent picker, identification (objects, roads, mTaks addresses) and survey tools that the
 * toolbars and broadcasts start, and shows the GPS fix while the GPS is on.
 */
public class MapView extends MapViewBaseWithToolbar {
    private static final String SURVEY_DIALOG_TAG = "measurementDialog";
    private final InfoPanelManager infoPanelManager;

    private final BroadcastReceiver measureReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mapComponent != MapComponent.getInstance()) {
                // a map view of an app instance whose map component was replaced
                return;
            }
            if (MapViewEventsExtended.ACTION_START_IDENTIFICATION.equals(intent.getAction())) {
                ObjectIdentificationTool tool = new ObjectIdentificationTool(intent.getBooleanExtra("singleShowMode", false));
                getMapToolExecutor().start(tool);
                PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                if (pixel != null) {
                    tool.showScreenPositionInfo(pixel.x, pixel.y);
                }
            } else if (MapViewEventsExtended.ACTION_START_ROAD_IDENTIFICATION.equals(intent.getAction())) {
                RoadIdentificationTool tool = new RoadIdentificationTool(intent.getBooleanExtra("singleShowMode", false));
                getMapToolExecutor().start(tool);
                PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                if (pixel != null) {
                    tool.showScreenPositionInfo(pixel.x, pixel.y);
                }
            } else if (MapViewEventsExtended.ACTION_START_MTAKS_IDENTIFICATION.equals(intent.getAction())) {
                PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                if (pixel != null) {
                    MtaksAddressIdentificationTool tool = new MtaksAddressIdentificationTool(intent.getBooleanExtra("singleShowMode", false));
                    getMapToolExecutor().start(tool);
                    tool.showScreenPositionInfo(pixel.x, pixel.y);
                }
            } else if (MapViewEventsExtended.ACTION_START_LAYER_MEASUREMENT.equals(intent.getAction())) {
                startSurvey(intent);
            } else if (MapViewEventsExtended.SHOW_INSERT_SHAPE_DIALOG.equals(intent.getAction())) {
                InsertPolygonAreaDialog dialog = new InsertPolygonAreaDialog();
                Bundle arguments = new Bundle();
                arguments.putSerializable("polygonTypeKey", intent.getSerializableExtra("polygonTypeKey"));
                dialog.setArguments(arguments);
                dialog.show(getFragmentManager(), InsertPolygonAreaDialog.TAG);
            } else if (MapViewEventsExtended.ACTION_INSERT_POLYGON_WITH_AREA.equals(intent.getAction())) {
                if (getMapToolExecutor().getExecutingCustomTool() instanceof InsertPolygonAreaDialog.PolygonAreaFeedback) {
                    ((InsertPolygonAreaDialog.PolygonAreaFeedback) getMapToolExecutor().getExecutingCustomTool()).onNewPolygonArea(
                            (GeometryShape) intent.getSerializableExtra("polygonTypeKey"), intent.getDoubleExtra("predefinedPolygonArea", -1));
                }
            } else if (MapViewEventsExtended.ACTION_AVERAGE_GPS_POINTS.equals(intent.getAction())) {
                if (getMapToolExecutor().getExecutingCustomTool() instanceof AverageGpsPointsDialog.AveragingGpsFeedback) {
                    ((AverageGpsPointsDialog.AveragingGpsFeedback) getMapToolExecutor().getExecutingCustomTool()).onAveragingGpsDialogResult(
                            intent.hasExtra("averagedGpsPointsKey") ? intent.getBooleanExtra("averagedGpsPointsKey", false) : null);
                }
            } else if (MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL.equals(intent.getAction())) {
                getMapToolExecutor().start(new ExtentPickerTool());
            } else if (SearchToolbarItem.ACTION_START_SEARCH.equals(intent.getAction())) {
                getMapToolExecutor().start(new SearchTool());
            } else if (GotoPointToolbarItem.ACTION_START_GOTO_POINT.equals(intent.getAction())) {
                PointF pixel = intent.getParcelableExtra(ToolbarItem.CENTER_POINT_EXTRA);
                getMapToolExecutor().start(new GotoPointTool(pixel == null ? null : mapComponent.toMapPoint(pixel)));
            } else {
                getMapToolExecutor().start(new MeasureTool(MapViewEvents.ACTION_START_MEASURE_AREA.equals(intent.getAction())));
            }
        }
    };

    private GpsFixInfoModel gpsFixPanel;

    /**
     * A survey on the layer named ("layerName", with "pkuid" the object edited), or taken up from
     * its backup ("backupFilePath"); without either, the unfinished survey is offered, or the
     * survey layers to pick from.
     */
    private void startSurvey(Intent intent) {
        CustomMapTool running = getMapToolExecutor().getExecutingCustomTool();
        if (running instanceof SurveyTool && !((SurveyTool) running).canChangeLayer()) {
            Toast.makeText(getContext(), R.string.measurement_cant_change_layer_during_survey, Toast.LENGTH_LONG).show();
        } else if (intent.hasExtra("layerName") && intent.hasExtra("pkuid")) {
            getMapToolExecutor().start(new SurveyTool(intent.getStringExtra("layerName"), intent.getLongExtra("pkuid", 0),
                    intent.getBooleanExtra("surveyIsRecnetSurvey", false)));
            if (getContext() instanceof MLasExtendedMainActivity) {
                ((MLasExtendedMainActivity) getContext()).hideDrawer();
            }
        } else if (intent.hasExtra("layerName")) {
            getMapToolExecutor().start(new SurveyTool(intent.getStringExtra("layerName")));
        } else if (intent.hasExtra("backupFilePath")) {
            getMapToolExecutor().start(new SurveyTool(new File(intent.getStringExtra("backupFilePath"))));
        } else if (running == null && SurveyToolXmlFileBackup.backupFileExists() && SurveyToolXmlFileBackup.getBackupFile().length() > 1) {
            UnfinishedMeasurementDialog dialog = new UnfinishedMeasurementDialog();
            Bundle arguments = new Bundle();
            arguments.putBoolean("deleteFileStartTool", true);
            dialog.setArguments(arguments);
            dialog.show(getFragmentManager(), SURVEY_DIALOG_TAG);
        } else {
            new SurveyToolDialog().show(getFragmentManager(), SURVEY_DIALOG_TAG);
        }
    }

    private final GpsMapComponent.GpsDataChangedListener gpsFixListener = new GpsMapComponent.GpsDataChangedListener() {
        @Override
        public void onStartUpdatingGps() {
            showGpsFix(mapComponent.getGpsComponent());
        }

        @Override
        public void onStopUpdatingGps() {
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
        LayoutInflater.from(context).inflate(R.layout.view_map, this, true);
        infoPanelManager = new InfoPanelManager((InfoPanelView) findViewById(R.id.map_info_panel), context);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter filter = new IntentFilter(MapViewEvents.ACTION_START_MEASURE_LINE);
        filter.addAction(MapViewEvents.ACTION_START_MEASURE_AREA);
        filter.addAction(GotoPointToolbarItem.ACTION_START_GOTO_POINT);
        filter.addAction(MapViewEventsExtended.ACTION_START_IDENTIFICATION);
        filter.addAction(MapViewEventsExtended.ACTION_START_MTAKS_IDENTIFICATION);
        filter.addAction(MapViewEventsExtended.ACTION_START_ROAD_IDENTIFICATION);
        filter.addAction(SearchToolbarItem.ACTION_START_SEARCH);
        filter.addAction(MapViewEvents.ACTION_START_EXTENT_PICKER_TOOL);
        filter.addAction(MapViewEventsExtended.ACTION_START_LAYER_MEASUREMENT);
        filter.addAction(MapViewEventsExtended.SHOW_INSERT_SHAPE_DIALOG);
        filter.addAction(MapViewEventsExtended.ACTION_INSERT_POLYGON_WITH_AREA);
        filter.addAction(MapViewEventsExtended.ACTION_AVERAGE_GPS_POINTS);
        localBroadcastManager.registerReceiver(measureReceiver, filter);
        mapComponent.getGpsComponent().registerGpsDataChangedListener(gpsFixListener);
        if (mapComponent.getGpsComponent().isLocalizationEnabled()) {
            showGpsFix(mapComponent.getGpsComponent());
        }
    }

    /**
     * The GPS fix panel, while the GPS is on and the app shows it: the fix's kind, satellites,
     * dilutions and errors.
     */
    private void showGpsFix(GpsMapComponent gps) {
        if (!GpsComponentFactory.getInstance().isGpsInfoPanelAvailable()) {
            return;
        }
        GpsFixInfoModel model = new GpsFixInfoModel();
        GpsPacketData data = gps.getLastGpsPacketData();
        model.setState(ResourcesHelper.getStringForEnum(getContext(), gps.getState()));
        if (data != null && data.hasPosition()) {
            HashMap<String, String> values = new HashMap<>();
            values.put("hdop", String.format(Locale.ENGLISH, "%.1f", data.hdop));
            values.put("pdop", String.format(Locale.ENGLISH, "%.1f", data.pdop));
            values.put("hrms", String.format(Locale.ENGLISH, "%.3f m", data.hrms));
            values.put("vrms", String.format(Locale.ENGLISH, "%.3f m", data.vrms));
            model.setAllValues(values);
            model.setSats(getContext().getString(R.string.gps_fix_satellites, data.satellites));
        }
        if (gpsFixPanel == null) {
            infoPanelManager.addInfoPanel(model);
        } else {
            infoPanelManager.updateInfoPanel(model);
        }
        gpsFixPanel = model;
    }

    @Override
    protected void onDetachedFromWindow() {
        localBroadcastManager.unregisterReceiver(measureReceiver);
        mapComponent.getGpsComponent().unregisterGpsDataChangedListener(gpsFixListener);
        super.onDetachedFromWindow();
    }

    /**
     * The info panels shown on the map.
     */
    public InfoPanelManager getInfoPanelManager() {
        return infoPanelManager;
    }
}
