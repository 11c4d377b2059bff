/*
 * Collects the vertices of one object of a vector layer and hands them, with the layer's attribute
 * values, to SaveSurveyActivity. executeTool first reads the backup file when one is given, then
 * loads the layer (its geometry type as OperationMode, its attributes and, for a key, the stored
 * object), adds the summary panel, writes a backup and may switch the GPS on. Map taps, GPS fixes,
 * averaged fixes, the undo button and the polygon-area dialog all change coordinates and then call
 * changed, which refreshes the panel, rewrites the backup and redraws. onSaveSurveyResult either
 * ends the tool after a save or keeps the attribute values the screen sent back. Each point keeps
 * the SRID it was taken in and is transformed to the project system for display and measuring.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.io.ParseException;
import com.vividsolutions.jts.io.WKTReader;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.geo.MeasureHelper;
import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.AverageGpsPointsDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry.SurveyGeometryHelper;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps.GpsStatus;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.infopanels.models.SurveyInfoModel;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

/**
 * Surveys an object of a survey layer: a point, line or polygon after the layer's geometry, from
 * points tapped on the map or taken from the GPS fix, or averaged over GPS fixes, or a polygon of a
 * given area and shape. Its toolbar takes these points, takes back the last point, and finishes:
 * the attributes' screen (SaveSurveyActivity) then saves the object.
 * An object of the layer (its key) is edited instead of a new one made. The survey is backed up
 * after each change, so a backup file takes it up again.
 */
public class SurveyTool extends CustomMapToolBase implements SurveyComm, InsertPolygonAreaDialog.PolygonAreaFeedback,
        AverageGpsPointsDialog.AveragingGpsFeedback {
    /**
     * Log tag.
     */
    private static final String TAG = SurveyTool.class.getSimpleName();

    /**
     * Set by a constructor, by the backup in executeTool or by reloadTool.
     */
    private String tableName;
    /**
     * Key of the object edited; null for a new object.
     */
    private Long pkuid;
    /**
     * File to resume from; null for a fresh survey.
     */
    private final File backupFile;

    /**
     * Set in loadLayer from the layer's geometry type; any type other than point or line counts as
     * polygon.
     */
    private OperationMode operationMode;
    /**
     * SRID of the layer, the system the finished geometry is built in.
     */
    private int layerSrid;
    private String uuid;
    /**
     * True once a stored object was loaded, or when the backup says so.
     */
    private boolean editMode;
    /**
     * Null until loadLayer succeeds; onMapTap ignores taps while it is null.
     */
    private ArrayList<LayerAttributeValue> attributes;
    /**
     * Points in the order taken, each with its own SRID: WGS 84 for GPS points, the project code
     * for taps.
     */
    private ListOfSurveyCoordinatesWithMeta coordinates = new ListOfSurveyCoordinatesWithMeta();
    /**
     * Extras the attributes' screen returned; the next launch starts from them, so that screen's
     * state survives a return via Back.
     */
    private final Bundle multimediaState = new Bundle();
    private SurveyInfoModel panel;
    /**
     * Fixes collected since startAveraging.
     */
    private final List<GpsPacketData> averagedFixes = new ArrayList<>();
    /**
     * Null while no averaging panel is shown.
     */
    private GpsAveragingModel averagingPanel;
    /**
     * Time of the last fix accepted; set at the start of averaging to the fix already present, so
     * that fix is not counted.
     */
    private long lastAveragedFixTime;

    private final GpsMapComponent.GpsDataChangedListener averaging = new GpsMapComponent.GpsDataChangedListener() {
        @Override
        public void onStartUpdatingGps() {
        }

        @Override
        public void onStopUpdatingGps() {
        }

        @Override
        public void onDataChanged(GpsMapComponent gps) {
            GpsPacketData fix = gps.getLastGpsPacketData();
            // each new fix once, however often the GPS reports the last one
            if (fix != null && fix.hasPosition() && fix.time > lastAveragedFixTime) {
                // Recording the time first makes a repeated report of this same fix fail the time
                // test.
                lastAveragedFixTime = fix.time;
                averagedFixes.add(fix);
                showAveraging();
                // the number of fixes to average of the GPS quality settings takes the average
                if (averagedFixes.size() >= getMapView().getContext().getSharedPreferences(GpsQualityProperties.PREFS_NAME,
                        Context.MODE_PRIVATE).getInt("gpsAvgPoints", 10)) {
                    // When the target count is reached, the dialog, if still shown, is dismissed
                    // and the average taken as if confirmed; with the default of 10, the tenth new
                    // fix ends the averaging.
                    DialogFragment dialog = (DialogFragment) ((MapView) getMapView()).getFragmentManager().findFragmentByTag(AverageGpsPointsDialog.TAG);
                    if (dialog != null) {
                        dialog.dismissAllowingStateLoss();
                    }
                    // This call unregisters the listener, so no fix is added after the average.
                    onAveragingGpsDialogResult(true);
                }
            }
        }
    };

    /**
     * Surveys a new object on that layer.
     */
    public SurveyTool(String tableName) {
        this(tableName, null, null);
    }

    /**
     * Edits the object of that key; one surveyed just now (isRecent) is edited the same way.
     */
    public SurveyTool(String tableName, long pkuid, boolean isRecent) {
        this(tableName, pkuid, null);
    }

    /**
     * Resumes a survey; its table, key and points come from the file in executeTool.
     */
    public SurveyTool(File backupFile) {
        this(null, null, backupFile);
    }

    private SurveyTool(String tableName, Long pkuid, File backupFile) {
        this.tableName = tableName;
        this.pkuid = pkuid;
        this.backupFile = backupFile;
    }

    @Override
    protected void executeTool() {
        List<String[]> backedUpValues = null;
        // A backup overrides the constructor's fields before the layer is loaded.
        if (backupFile != null) {
            try {
                SurveyToolXmlFileBackup.SurveyState state = SurveyToolXmlFileBackup.read(backupFile);
                tableName = state.tableName;
                pkuid = state.pkuid;
                uuid = state.uuid;
                editMode = state.editMode;
                coordinates = state.coordinates;
                backedUpValues = state.attributeValues;
            } catch (IOException e) {
                Log.w(TAG, "Cannot take up the survey", e);
                Toast.makeText(getMapView().getContext(), R.string.survey_backup_unreadable, Toast.LENGTH_LONG).show();
                // An unreadable backup is deleted and the tool ends before any layer is read.
                SurveyToolXmlFileBackup.deleteBackup();
                finishTool();
                return;
            }
        }
        try {
            // Without a backup, backedUpValues is null, so loadLayer reads the stored object when
            // there is a key.
            loadLayer(backedUpValues);
        } catch (SQLException | jsqlite.Exception | ParseException e) {
            Log.e(TAG, "Cannot read the survey layer " + tableName, e);
            Toast.makeText(getMapView().getContext(), R.string.cannot_save, Toast.LENGTH_LONG).show();
            finishTool();
            return;
        }
        // Added once here; changed later only updates it.
        panel = panel();
        ((MapView) getMapView()).getInfoPanelManager().addInfoPanel(panel);
        // Backing up at once lets even a survey without points be resumed.
        backup();
        // points are taken from the GPS by default unless the settings say by tapping the map
        if (SurveyMethod.GPS.name().equals(getMapView().getContext().getSharedPreferences(ExtendedSettingsActivity.SURVEY_PREFS,
                Context.MODE_PRIVATE).getString(ExtendedSettingsActivity.DEFAULT_SURVEY_METHOD_KEY, SurveyMethod.GPS.name()))) {
            // Its result is not needed here: it only starts the GPS when it is off.
            gpsOn();
        }
    }

    @SuppressWarnings("unchecked")
    private void loadLayer(List<String[]> backedUpValues) throws SQLException, jsqlite.Exception, ParseException {
        MetaDatabaseHelper helper = ((TaxusOrmLiteActivity<MetaDatabaseHelper>) getMapView().getContext()).getHelper();
        // The first layer whose data_table_name equals tableName is used.
        LayerVector layer = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", tableName).get(0);
        layerSrid = layer.getCrs();
        // Point and line layers map directly; every other type is surveyed as a polygon.
        operationMode = layer.getLayerVectorType() == LayerVector.LayerVectorType.POINT ? OperationMode.MEASURE_POINT
                : layer.getLayerVectorType() == LayerVector.LayerVectorType.LINE ? OperationMode.MEASURE_LINE : OperationMode.MEASURE_POLYGON;
        attributes = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (LayerVectorAttribute attribute : layer.getAttributes()) {
            // Values start as null in the layer's attribute order; loadObject relies on this order
            // for its column indexes.
            attributes.add(new LayerAttributeValue(attribute, null));
            columns.add(attribute.getColumnName());
        }
        // Backed-up values take precedence over the stored object, so a resumed edit is not reread
        // from the database.
        if (pkuid != null && backedUpValues == null) {
            loadObject(columns);
        }
        if (backedUpValues != null) {
            for (String[] value : backedUpValues) {
                for (LayerAttributeValue attribute : attributes) {
                    // Each pair is name then value; a name matching no attribute is ignored.
                    if (attribute.getAttrName().equals(value[0])) {
                        attribute.setAttrTextValue(value[1]);
                    }
                }
            }
        }
    }

    /**
     * The edited object's attribute values and points.
     */
    private void loadObject(List<String> columns) throws jsqlite.Exception, ParseException {
        // Set before the query, so the survey is in edit mode even when no row has that key.
        editMode = true;
        StringBuilder select = new StringBuilder("SELECT AsText(Geometry)");
        for (String column : columns) {
            // An attribute column named Geometry is selected as NULL, which keeps its index while
            // the geometry itself comes only from column 0 as WKT.
            select.append(", ").append(column.equalsIgnoreCase("Geometry") ? "NULL" : column);
        }
        Stmt stmt = AMLDatabase.getInstance().prepare(select.append(" FROM ").append(tableName).append(" WHERE PK_UID = ?").toString());
        try {
            stmt.bind(1, pkuid);
            if (stmt.step()) {
                for (int i = 0; i < attributes.size(); i++) {
                    // Attribute i is read from column i + 1, after the geometry.
                    attributes.get(i).setAttrTextValue(stmt.column_string(i + 1));
                    if ("guid".equalsIgnoreCase(attributes.get(i).getAttrName())) {
                        // The value of the guid column becomes uuid.
                        uuid = stmt.column_string(i + 1);
                    }
                }
                Geometry geometry = new WKTReader().read(stmt.column_string(0));
                List<Coordinate> points = new ArrayList<>(Arrays.asList(geometry.getCoordinates()));
                if (operationMode == OperationMode.MEASURE_POLYGON && points.size() > 1) {
                    // The closing coordinate of a polygon ring repeats the first, so it is
                    // dropped: a square read as 5 coordinates gives 4 points.
                    points.remove(points.size() - 1);
                }
                // The stored coordinates are in the layer's SRID and count as placed by hand.
                coordinates = new ListOfSurveyCoordinatesWithMeta(points.toArray(new Coordinate[0]), layerSrid,
                        AppProperties.getInstance().getProjectEpsg(), SurveyMethod.MANUAL);
            }
        } finally {
            stmt.close();
        }
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // The toolbar is rebuilt from scratch on each call.
        clearToolbar();
        MapViewBaseWithToolbar toolbarView = (MapViewBaseWithToolbar) mapView;
        addImageButtonToMapToolbar(toolbarView, mapView.getContext().getString(R.string.survey_gps_point), R.drawable.ic_gps_quality, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        addGpsPoint();
                    }
                }, null);
        addImageButtonToMapToolbar(toolbarView, mapView.getContext().getString(R.string.survey_average_gps), R.drawable.ic_rangefinder, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startAveraging();
                    }
                }, null);
        // The area button is offered only for polygon layers.
        if (operationMode == OperationMode.MEASURE_POLYGON) {
            addImageButtonToMapToolbar(toolbarView, mapView.getContext().getString(R.string.survey_polygon_area), R.drawable.ic_tool_measure_area, true,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The button only broadcasts; the dialog's answer comes back through
                            // onNewPolygonArea.
                            getMapView().getMapComponent().getLocalBroadcastManager().sendBroadcast(
                                    new Intent(MapViewEventsExtended.SHOW_INSERT_SHAPE_DIALOG));
                        }
                    }, null);
        }
        addImageButtonToMapToolbar(toolbarView, mapView.getContext().getString(R.string.survey_undo), R.drawable.ic_clear, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        removeLastCoordinate();
                    }
                }, null);
        addImageButtonToMapToolbar(toolbarView, mapView.getContext().getString(R.string.survey_finish), R.drawable.ic_action_save_dk, true,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finishMeasurement();
                    }
                }, null);
        // The base class adds its own items after these.
        return super.addMapToolbarItems(mapView);
    }

    /**
     * A tapped point: the point of a point survey, or the next vertex.
     */
    @Override
    public boolean onMapTap(MapPoint point) {
        // Invalid points, and taps before the layer has loaded, are not handled.
        if (point.isInvalid() || attributes == null) {
            return false;
        }
        int projectSrid = AppProperties.getInstance().getProjectEpsg();
        // A tapped point is already in the project system, so both SRIDs are the project code.
        addCoordinate(new SurveyCoordinateWithMeta(new Coordinate(point.x, point.y), projectSrid, projectSrid, SurveyMethod.MANUAL));
        return true;
    }

    /**
     * The point of the last GPS fix, with its readings. A GPS that is off is started (once the
     * location permission is there) for a later point.
     */
    private void addGpsPoint() {
        // While the GPS is not yet on, this press yields no point.
        if (!gpsOn()) {
            return;
        }
        GpsPacketData fix = getMapView().getMapComponent().getGpsComponent().getLastGpsPacketData();
        if (fix == null || !fix.hasPosition()) {
            Toast.makeText(getMapView().getContext(), R.string.survey_no_gps_fix, Toast.LENGTH_LONG).show();
            return;
        }
        // Longitude is x and latitude y, both in WGS 84.
        addCoordinate(gpsPoint(fix.longitude, fix.latitude, reading(fix.altitude), fix, SurveyMethod.GPS));
    }

    private boolean gpsOn() {
        GpsMapComponent gps = getMapView().getMapComponent().getGpsComponent();
        if (gps.isLocalizationEnabled()) {
            return true;
        }
        // Updates start only when the helper returns false; either way this call reports that no
        // fix is ready yet.
        if (!LocationPermissionHelper.askForPermissionsIfNeeded(getMapView().getContext(), false)) {
            gps.startUpdatingGps();
            Toast.makeText(getMapView().getContext(), R.string.survey_gps_starting, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    private SurveyCoordinateWithMeta gpsPoint(double longitude, double latitude, Float altitude, GpsPacketData fix, SurveyMethod... methods) {
        // Stored in WGS 84 with the project code as its display system; methods records GPS alone,
        // or GPS and AVERAGING for an average.
        SurveyCoordinateWithMeta point = new SurveyCoordinateWithMeta(new Coordinate(longitude, latitude), SpatialReferenceSystem.WGS84.srid,
                AppProperties.getInstance().getProjectEpsg(), methods);
        point.setHeightAboveSeaLevel(altitude);
        point.setPdop(reading(fix.pdop));
        point.setHrms(reading(fix.hrms));
        point.setVrms(reading(fix.vrms));
        point.setFixedSats(fix.satellites);
        // The fix quality is looked up through its string form.
        point.setGpsStatus(GpsStatus.findStatus(String.valueOf(fix.fixQuality)));
        return point;
    }

    /**
     * A reading of the fix, or null where the GPS gives none.
     */
    private static Float reading(double value) {
        // NaN marks a missing reading and becomes null; other values are narrowed to float.
        return Double.isNaN(value) ? null : (float) value;
    }

    /**
     * Collects the GPS fixes, shown in a panel, until the dialog takes or drops their average.
     */
    private void startAveraging() {
        if (!gpsOn()) {
            return;
        }
        // Each averaging starts from an empty set.
        averagedFixes.clear();
        GpsPacketData last = getMapView().getMapComponent().getGpsComponent().getLastGpsPacketData();
        // With no fix yet, Long.MIN_VALUE lets the first fix with a position count.
        lastAveragedFixTime = last == null ? Long.MIN_VALUE : last.time;
        // Removed again by onAveragingGpsDialogResult or recycleTool.
        getMapView().getMapComponent().getGpsComponent().registerGpsDataChangedListener(averaging);
        showAveraging();
        new AverageGpsPointsDialog().show(((MapView) getMapView()).getFragmentManager(), AverageGpsPointsDialog.TAG);
    }

    private void showAveraging() {
        String title = getMapView().getContext().getString(R.string.survey_average_gps);
        // The panel text carries the current number of fixes.
        GpsAveragingModel updated = new GpsAveragingModel(title, title, getMapView().getContext().getString(R.string.survey_averaging_fixes, averagedFixes.size()));
        if (averagingPanel == null) {
            ((MapView) getMapView()).getInfoPanelManager().addInfoPanel(updated);
        } else {
            ((MapView) getMapView()).getInfoPanelManager().updateInfoPanel(updated);
        }
        // Remembering the latest model makes the next call update rather than add.
        averagingPanel = updated;
    }

    /**
     * The averaged point: the mean position, height and errors of the fixes, with the quality of
     * the last one.
     */
    @Override
    public void onAveragingGpsDialogResult(Boolean averagedGpsPoints) {
        // The listener and panel are removed first, whether averaging was confirmed or dropped.
        getMapView().getMapComponent().getGpsComponent().unregisterGpsDataChangedListener(averaging);
        if (averagingPanel != null) {
            ((MapView) getMapView()).getInfoPanelManager().removePanel(averagingPanel);
            averagingPanel = null;
        }
        // Anything but TRUE, including null, drops the fixes without adding a point.
        if (!Boolean.TRUE.equals(averagedGpsPoints)) {
            return;
        }
        if (averagedFixes.isEmpty()) {
            Toast.makeText(getMapView().getContext(), R.string.survey_no_gps_fix, Toast.LENGTH_LONG).show();
            return;
        }
        double longitude = 0;
        double latitude = 0;
        double altitude = 0;
        for (GpsPacketData fix : averagedFixes) {
            // Dividing each value by the count before summing gives the mean: longitudes 20.0 and
            // 20.2 give 10.0 + 10.1 = 20.1. One NaN altitude makes the mean NaN, which reading
            // turns into null.
            longitude += fix.longitude / averagedFixes.size();
            latitude += fix.latitude / averagedFixes.size();
            altitude += fix.altitude / averagedFixes.size();
        }
        GpsPacketData last = averagedFixes.get(averagedFixes.size() - 1);
        // The quality readings of the point come from the last fix.
        addCoordinate(gpsPoint(longitude, latitude, reading(altitude), last, SurveyMethod.GPS, SurveyMethod.AVERAGING));
    }

    /**
     * A polygon of the area and shape around the last point taken, or the map's centre, in place
     * of the points taken.
     */
    @Override
    public void onNewPolygonArea(GeometryShape shape, double area) {
        // A missing shape or an area of zero or less only shows the hint.
        if (shape == null || area <= 0) {
            Toast.makeText(getMapView().getContext(), R.string.survey_polygon_area_hint, Toast.LENGTH_LONG).show();
            return;
        }
        int projectSrid = AppProperties.getInstance().getProjectEpsg();
        List<Coordinate> points = projectCoordinates();
        MapPoint centre = getMapView().getMapComponent().getVisibleExtent().getCenter();
        // The origin is the last point in the project system, or the visible centre when no point
        // was taken.
        Coordinate origin = points.isEmpty() ? new Coordinate(centre.x, centre.y) : points.get(points.size() - 1);
        // Vertex offsets from the shape, built around (0, 0) for the area, are divided by metre[0]
        // and metre[1], the values metresOffset gives for a step of one unit on each axis from the
        // origin, and then added to the origin.
        double[] metre = MeasureHelper.metresOffset(origin, new Coordinate(origin.x + 1, origin.y + 1), projectSrid);
        // The points taken so far are replaced by the shape's vertices.
        coordinates.clear();
        for (Coordinate vertex : shape.vertices(new Coordinate(0, 0), area)) {
            coordinates.add(new SurveyCoordinateWithMeta(new Coordinate(origin.x + vertex.x / metre[0], origin.y + vertex.y / metre[1]),
                    projectSrid, projectSrid, SurveyMethod.MANUAL));
        }
        changed();
    }

    private void addCoordinate(SurveyCoordinateWithMeta point) {
        // A point survey keeps only the newest point, so each tap or fix replaces the last.
        if (operationMode == OperationMode.MEASURE_POINT) {
            coordinates.clear();
        }
        coordinates.add(point);
        changed();
    }

    private void removeLastCoordinate() {
        // An empty list is left alone, without a backup or redraw.
        if (!coordinates.isEmpty()) {
            coordinates.remove(coordinates.size() - 1);
            changed();
        }
    }

    public void removeAllCoordinates() {
        coordinates.clear();
        changed();
    }

    /**
     * Every change passes through here, so the panel, the backup and the drawing stay in step with
     * coordinates.
     */
    private void changed() {
        SurveyInfoModel updated = panel();
        ((MapView) getMapView()).getInfoPanelManager().updateInfoPanel(updated);
        panel = updated;
        backup();
        invalidateMapView();
    }

    private void backup() {
        // The whole state, attribute values included, is rewritten each time.
        SurveyToolXmlFileBackup.write(tableName, pkuid, uuid, editMode, coordinates, attributes);
    }

    /**
     * The panel: the points taken, the length and, of a polygon, the area.
     */
    private SurveyInfoModel panel() {
        String title = getMapView().getContext().getString(R.string.tool_layer_measurement);
        String vertex = getMapView().getContext().getString(R.string.survey_points, coordinates.size());
        String length = "";
        String area = "";
        List<Coordinate> points = projectCoordinates();
        int projectSrid = AppProperties.getInstance().getProjectEpsg();
        // A length is shown only for lines and polygons of at least two points.
        if (operationMode != OperationMode.MEASURE_POINT && points.size() > 1) {
            List<Coordinate> outline = new ArrayList<>(points);
            if (operationMode == OperationMode.MEASURE_POLYGON && points.size() > 2) {
                // The first point is appended so the length is the perimeter: a 10 m square of
                // four points gives 40 m, not 30.
                outline.add(points.get(0));
                area = MeasureHelper.getAreaWithUnit(getMapView().getContext(), MeasureHelper.measurePolygonArea(
                        SurveyGeometryHelper.prepareGeometry(operationMode, points, true, projectSrid), projectSrid), AreaUnits.SQ_METER);
            }
            length = MeasureHelper.getLengthWithUnit(getMapView().getContext(), MeasureHelper.measureLineLength(outline, projectSrid), LengthUnits.METER);
        }
        return new SurveyInfoModel(title, title, vertex, length, area);
    }

    private List<Coordinate> projectCoordinates() {
        List<Coordinate> points = new ArrayList<>();
        int projectSrid = AppProperties.getInstance().getProjectEpsg();
        for (SurveyCoordinateWithMeta point : coordinates.getList()) {
            // Each point is transformed from its own SRID, so GPS points and tapped points can be
            // measured together.
            points.add(SurveyGeometryHelper.transformCoordinate(point.getCoordinate(), point.getCoordinateSrid(), projectSrid));
        }
        return points;
    }

    /**
     * Opens the attributes' screen when the points make the layer's geometry: one point, two of a
     * line, three of a polygon.
     */
    private void finishMeasurement() {
        // The geometry is built from the raw coordinates in the layer's SRID; null means too few
        // points, and the message asks for 3 for a polygon, 2 for a line and 1 for a point.
        if (SurveyGeometryHelper.prepareGeometry(operationMode, coordinates.getCoordinates(), true, layerSrid) == null) {
            Toast.makeText(getMapView().getContext(), String.format(Locale.getDefault(),
                    getMapView().getContext().getString(R.string.survey_too_few_points), operationMode == OperationMode.MEASURE_POLYGON ? 3 : operationMode == OperationMode.MEASURE_LINE ? 2 : 1),
                    Toast.LENGTH_LONG).show();
            return;
        }
        // Starts from the extras the screen returned earlier; the keys set below override any of
        // the same name.
        Bundle extras = new Bundle(multimediaState);
        extras.putString("surveyTableNameKey", tableName);
        if (pkuid != null) {
            extras.putLong("surveyPkUidKey", pkuid);
        }
        extras.putSerializable("surveyOperationModeKey", operationMode);
        extras.putParcelableArrayList("surveyLayerAttributesKey", attributes);
        // The points travel with their own SRIDs; the target SRID is passed separately below.
        extras.putParcelable("surveyCoordinatesWithMetaKey", coordinates);
        extras.putString("surveyObjectUuidKey", uuid);
        extras.putBoolean("surveyEditModeKey", editMode);
        extras.putInt("surveyObjectTargetSridKey", layerSrid);
        Activity activity = (Activity) getMapView().getContext();
        // The result is requested under SAVE_SURVEY_REQUEST.
        activity.startActivityForResult(new Intent(activity, SaveSurveyActivity.class).putExtras(extras), SaveSurveyActivity.SAVE_SURVEY_REQUEST);
    }

    /**
     * A saved object ends the survey and shows on the map; one left with Back keeps the
     * attribute values typed.
     */
    @Override
    public void onSaveSurveyResult(int resultCode, Intent data) {
        // A cancelled screen or missing data leaves the survey running unchanged.
        if (resultCode != Activity.RESULT_OK || data == null) {
            return;
        }
        if (data.getIntExtra(SaveSurveyActivity.SAVE_SURVEY_RESULT_KEY, -1) == SaveSurveyActivity.SurveyLayerSaveResult.SAVED) {
            // After a save, the backup is deleted, the measurement cache cleared and the top
            // layers reloaded when the context is the main activity, and then the tool ends.
            SurveyToolXmlFileBackup.deleteBackup();
            getMapView().getMapComponent().clearMeasurementCache(true);
            if (getMapView().getContext() instanceof MLasMainActivity) {
                ((MLasMainActivity) getMapView().getContext()).reloadTopLayers();
            }
            finishTool();
        } else if (data.hasExtra("surveyLayerAttributesKey")) {
            // Not saved, but the screen sent its attribute values: they replace the ones held, all
            // its extras are kept for the next launch, and the survey is backed up.
            attributes = data.getParcelableArrayListExtra("surveyLayerAttributesKey");
            multimediaState.putAll(data.getExtras());
            backup();
        }
    }

    /**
     * Ends the survey without saving it.
     */
    public void cancelMeasurement() {
        // Deleting the backup first means an ended survey cannot be taken up again from it.
        SurveyToolXmlFileBackup.deleteBackup();
        finishTool();
    }

    @Override
    public void onBackPressed() {
        // Back cancels the survey and drops its backup.
        cancelMeasurement();
    }

    /**
     * Surveys another layer, or edits another object (pkuid), from the start.
     */
    public void reloadTool(String layerName, Long objectPkuid) {
        // Panels and the averaging listener are removed before the state is reset.
        recycleTool();
        clearToolbar();
        tableName = layerName;
        pkuid = objectPkuid;
        uuid = null;
        editMode = false;
        // Key, uuid, edit flag and points start empty; executeTool then loads the layer, and the
        // object of the key, anew.
        coordinates = new ListOfSurveyCoordinatesWithMeta();
        executeTool();
        // The toolbar is rebuilt because the area button depends on the new layer's mode.
        addMapToolbarItems(getMapView());
    }

    /**
     * Ends GPS averaging, going back to the points taken before it.
     */
    public void restorePreviousSurveyTool() {
        // Passing false removes the averaging listener and panel without adding a point.
        onAveragingGpsDialogResult(false);
    }

    /**
     * GPS points need the location permission.
     */
    public boolean requiresLocationPermission() {
        return true;
    }

    /**
     * Whether another layer may be surveyed instead: not once points were taken.
     */
    public boolean canChangeLayer() {
        // True only while no point has been taken.
        return coordinates.isEmpty();
    }

    @Override
    protected void recycleTool() {
        // Unregistering is done even when no averaging ran.
        getMapView().getMapComponent().getGpsComponent().unregisterGpsDataChangedListener(averaging);
        if (averagingPanel != null) {
            ((MapView) getMapView()).getInfoPanelManager().removePanel(averagingPanel);
        }
        if (panel != null) {
            ((MapView) getMapView()).getInfoPanelManager().removePanel(panel);
        }
    }
}
