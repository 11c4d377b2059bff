/*
 * Lets the user place a crosshair on the map and identifies the road section under it, then shows
 * that section's road data in a dialog. Touches, when not in navigation mode, draw a cross and a
 * circle on two temporary memory layers, and the identify button converts that point back to
 * screen coordinates and starts a background ObjectSearch. The search queries RoadDb for the
 * section in a square around the point, moves the cross to the section's kilometrage coordinate,
 * and gathers the road and all its attribute records into one list. The first object's geometry is
 * then highlighted and blinked on a selection layer before IdentifiedRoadInfoDialog is opened with
 * the whole list. In single-show mode the tool adds no toolbar buttons and finishes itself after
 * one result or one empty search.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Point;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.geo.GeometryType;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MemoryMapLayer;
import pl.com.norveno.android.geo.TemporalMapLayerCollection;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.ObjectIdentificationTool;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.db.RoadDb;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDojazdPoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DDroga;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DInwent;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKierWywoz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DKonstOp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DNawierz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObInfr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DObciazPr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOdcinek;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DOgranicz;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DPodbud;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DRowPrzydr;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DStanNaw;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerJezd;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DSzerKoron;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUrzadzenie;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DUtwPob;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWezel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWodosp;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DWydziel;
import pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.model.DZalecenie;
import pl.com.norveno.android.libs.mlasextension.mapview.commons.SelectionStyleHolder;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.MapViewBaseWithToolbar;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;
import pl.com.norveno.android.mapview.maptools.MapToolType;
import pl.com.norveno.android.sld.LineSymbolizer;
import pl.com.norveno.android.sld.PointSymbolizer;
import pl.com.norveno.android.sld.Stroke;
import pl.com.norveno.android.tileproviders.AMLTileRenderer;

/**
 * Map tool that also acts as the touch listener; onTouch feeds the crosshair only while
 * mapNavigationMode is false, and isNavigationToolAllowed blocks panning in that same state so
 * drags move the cross instead of the map.
 */
public class RoadIdentificationTool extends CustomMapToolBase implements View.OnTouchListener {

    public static final String CENTER_POINT_PARAM = "centerPoint";

    /**
     * Bundle key under which onSaveInstanceState stores singleShowMode and from which the Bundle
     * constructor reads it back.
     */
    public static final String SINGLE_SHOW_MODE_PARAM = "singleShowMode";

    static final boolean DEBUG = false;

    static final String TAG = ObjectIdentificationTool.class.getSimpleName();

    private static final float currentCrossLineWidth = 2.0f;

    private static final String currentCrossLineColor = "#D0C000";

    /**
     * Half the side of the square search area around the tapped point, in dp; calcFingerOffset
     * turns it into map units.
     */
    private static final int fingerOffset = 60; // [dp]

    private static final String measurePointColorBg = "#FF0000";
    /**
     * Diameter of the crosshair circle in dp; executeTool halves its pixel value to get radius,
     * which also sets the length of each cross arm.
     */
    private static final int measurePointSizeBg = 15; // [dp]

    /**
     * Background identification run: takes one screen point, returns every record found for the
     * road section there, and publishes the section's kilometrage coordinate so the cross can be
     * redrawn on the UI thread.
     */
    private class ObjectSearch extends AsyncTask<PointF, Coordinate, List<IdentifiedGeometryObject>> {

        @Override
        protected void onPreExecute() {
            // Orientation is locked for the whole search so the activity is not recreated while
            // the task still refers to its map view; onPostExecute unlocks it.
            ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView().getContext());
            // The progress dialog is shown through a local broadcast, not directly; onPostExecute
            // sends the matching hide action.
            final Intent intent = new Intent("mapView:showProgressDialog");
            intent.putExtra("message",
                    getMapComponent().getAppContext()
                            .getString(R.string.object_identification_in_progress));
            getMapComponent().getLocalBroadcastManager().sendBroadcast(intent);
            ScreenOrientationHelper.lockScreenOrientation((Activity) getMapView()
                    .getContext());
            super.onPreExecute();
        }

        @Override
        protected List<IdentifiedGeometryObject> doInBackground(PointF... params) {
            MapViewSettings mapViewSettings = MapComponent.getInstance().getMapViewSettings();
            // The search point arrives in screen pixels and is converted to map coordinates using
            // the current view settings.
            MapPoint mapCoords =
                    mapViewSettings.mapCoordsFromScreenCoords(params[0].x,
                            params[0].y);
            double fingerOffset = calcFingerOffset(mapViewSettings);

            // Square selection box centred on the point, 2 × offset on each side; e.g. an offset
            // of 60 map units around (1000, 2000) gives the box (940, 1940) to (1060, 2060).
            MapExtent selectionExtent =
                    new MapExtent(mapCoords.x - fingerOffset, mapCoords.y - fingerOffset,
                            mapCoords.x + fingerOffset, mapCoords.y + fingerOffset);
            int selectedMapCrs = AppProperties.getInstance().getSelectedMapCrs();

            final List<IdentifiedGeometryObject> result = new ArrayList<IdentifiedGeometryObject>();

            RoadDb helper = new RoadDb(AMLDatabase.getInstance());
            // Only one section is taken from the box; if none is found an empty list goes back and
            // finishIdentification shows the no-data toast.
            DOdcinek section = helper.getSection(selectedMapCrs, selectionExtent);
            if (section == null) {
                return new ArrayList<IdentifiedGeometryObject>();
            }
            // Runs onProgressUpdate on the UI thread, which redraws the cross at this coordinate
            // instead of where the user tapped.
            publishProgress(section.getWspolrzedneKilometrazu());
            DDroga road = helper.getRoads(section);
            // Links the section to the road before it is turned into an identified object below.
            road.setSection(section);
            DNawierz roadSurface = helper.getRoadSurface(section);
            DStanNaw roadSurfaceCondition = helper.getRoadSurfaceCondition(section);
            DSzerJezd roadWidth = helper.getRoadWidth(section);
            DSzerKoron treeCrown = helper.getTreeCrown(section);
            DDojazdPoz fireProtectionRoute = helper.getFireProtectionRoute(section);
            List<DOgranicz> limitations = helper.getLimitations(section);
            List<DObciazPr> legalBurdens = helper.getLegalBurdens(section);
            List<DPodbud> roadFoundation = helper.getRoadFoundation(section);
            DRowPrzydr roadsideDitch = helper.getRoadsideDitch(section);
            List<DKonstOp> retainingStructures = helper.getRetainingStructures(section);
            DInwent inventory = helper.getInventory(section);
            List<DZalecenie> orders = helper.getOrders(section);
            List<DWydziel> subareas = helper.getSubareas(section);
            DKierWywoz roadDirection = helper.getRoadDirection(section);
            List<DWodosp> waterfalls = helper.getWaterfalls(section);
            DUtwPob pavedRoadside = helper.getPavedRoadside(section);
            List<DUrzadzenie> trafficSafetyDevices = helper.getTrafficSafetyDevices(section);
            List<DObInfr> infrastructureObjects = helper.getInfrastructureObjects(section);
            List<DWezel> nodes = helper.getNodes(section);

            // The road is always added first; showSelectedRecord highlights the geometry of
            // element 0, so this order decides what gets selected on the map. The resources field,
            // set in executeTool, must already be present.
            result.add(road.toIdentifiedGeometryObject(resources));
            // Each single attribute record is added only when the database returned one, and each
            // list only when it is non-null and non-empty, so the result holds the road plus
            // whatever data exists for the section, in this fixed order.
            if (roadSurface != null)
                result.add(roadSurface.toIdentifiedGeometryObject(resources));
            if (roadSurfaceCondition != null)
                result.add(roadSurfaceCondition.toIdentifiedGeometryObject(resources));
            if (roadWidth != null)
                result.add(roadWidth.toIdentifiedGeometryObject(resources));
            if (treeCrown != null)
                result.add(treeCrown.toIdentifiedGeometryObject(resources));
            if (fireProtectionRoute != null)
                result.add(fireProtectionRoute.toIdentifiedGeometryObject(resources));
            if (limitations != null && !limitations.isEmpty()) {
                for (DOgranicz tmp : limitations) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (legalBurdens != null && !legalBurdens.isEmpty()) {
                for (DObciazPr tmp : legalBurdens) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (roadFoundation != null && !roadFoundation.isEmpty()) {
                for (DPodbud tmp : roadFoundation) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (roadsideDitch != null)
                result.add(roadsideDitch.toIdentifiedGeometryObject(resources));
            if (retainingStructures != null && !retainingStructures.isEmpty()) {
                for (DKonstOp tmp : retainingStructures) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (inventory != null)
                result.add(inventory.toIdentifiedGeometryObject(resources));
            if (orders != null && !orders.isEmpty()) {
                for (DZalecenie tmp : orders) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (subareas != null && !subareas.isEmpty()) {
                for (DWydziel tmp : subareas) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (roadDirection != null)
                result.add(roadDirection.toIdentifiedGeometryObject(resources));
            if (waterfalls != null && !waterfalls.isEmpty()) {
                for (DWodosp tmp : waterfalls) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (pavedRoadside != null)
                result.add(pavedRoadside.toIdentifiedGeometryObject(resources));
            if (trafficSafetyDevices != null && !trafficSafetyDevices.isEmpty()) {
                for (DUrzadzenie tmp : trafficSafetyDevices) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (infrastructureObjects != null && !infrastructureObjects.isEmpty()) {
                for (DObInfr tmp : infrastructureObjects) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }
            if (nodes != null && !nodes.isEmpty()) {
                for (DWezel tmp : nodes) {
                    result.add(tmp.toIdentifiedGeometryObject(resources));
                }
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Coordinate... values) {
            updateCross(values[0]);
        }

        @Override
        protected void onPostExecute(List<IdentifiedGeometryObject> result) {
            // Undoes the lock from onPreExecute; the progress dialog is hidden only if the map
            // component is still available.
            ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView()
                    .getContext());
            MapComponent mapComponent = getMapComponent();
            if (mapComponent != null) {
                final Intent intent =
                        new Intent("mapView:hideProgressDialog");
                mapComponent.getLocalBroadcastManager().sendBroadcast(intent);
            }
            if (result != null) {
                // A null result is skipped; an empty list still reaches finishIdentification so
                // the user gets the no-data message.
                finishIdentification(result);
            }
            ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView()
                    .getContext());
        }
    }

    /**
     * Dialog opened by showResult with the identified objects; it is replaced on each new result.
     */
    IdentifiedRoadInfoDialog objectDialog;

    /**
     * Both buttons stay null in single-show mode because addMapToolbarItems returns before
     * creating them; updateMapToolbarItems relies on that same flag.
     */
    private ImageButton identifyRoadButton = null;
    private ImageButton pointRoadButton = null;

    /**
     * Display metrics and resources are taken from the application context in executeTool; dp
     * conversions and the background search both need them set first.
     */
    private DisplayMetrics metrics = null;

    private Resources resources = null;

    /**
     * Geometry type of the current selection layer; showSelectedRecord reuses the layer only while
     * the new result has this same type.
     */
    private GeometryType selectionLayerGeometryType = null;

    private MemoryMapLayer<Geometry, Object> selectionMemoryLayer = null;

    /**
     * Two arms of the crosshair, rebuilt on each updateCross call.
     */
    private MemoryMapLayer<LineString, Object> coordsLineLayer = null;

    /**
     * Single-row layer holding the crosshair centre; row 0 is the point the identify button
     * searches at.
     */
    private MemoryMapLayer<Point, Object> coordsPointLayerBg = null;

    /**
     * When true the tool shows no toolbar and finishes after the first identification, whether or
     * not data was found.
     */
    private boolean singleShowMode = false;

    /**
     * While true, touches are ignored; it is reset after a result is shown or an empty search, and
     * set from outside through setShowStarted.
     */
    private boolean showStarted = false;

    /**
     * True lets the map pan normally and turns off crosshair placement; false lets touches move
     * the cross.
     */
    private boolean mapNavigationMode = false;

    private MapPoint currentMapPoint;

    private PointF currentTouchPoint;

    /**
     * Half the crosshair size in pixels; e.g. 15 dp at a density of 2.0 gives 30 px, so radius is
     * 15 px.
     */
    private float radius;

    public RoadIdentificationTool(boolean singleShowMode) {
        this.singleShowMode = singleShowMode;
    }

    /**
     * Restores the tool from a saved Bundle; a Bundle without the key gives a normal toolbar tool.
     */
    public RoadIdentificationTool(Bundle bundle) {
        super(bundle);
        this.singleShowMode = bundle.getBoolean(SINGLE_SHOW_MODE_PARAM, false);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putBoolean(SINGLE_SHOW_MODE_PARAM, singleShowMode);
    }

    /**
     * Returns the activity's database helper only when the map view sits in a
     * TaxusOrmLiteActivity; any other context yields null.
     */
    protected MetaDatabaseHelper getHelper() {
        Context context = getMapView().getContext();
        if (context instanceof TaxusOrmLiteActivity)
            return (MetaDatabaseHelper) ((TaxusOrmLiteActivity) context).getHelper();
        return null;
    }

    @TargetApi(11)
    private void searchForObject(float x, float y) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            new ObjectSearch()
                    .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new PointF(
                            x, y));
        } else {
            new ObjectSearch().execute(new PointF(x, y));
        }
    }

    @Override
    protected void finishTool() {
        getMapView().getTemporalLayers().removeLayer(coordsPointLayerBg);
        getMapView().getTemporalLayers().removeLayer(coordsLineLayer);
        super.finishTool();
    }

    protected DisplayMetrics getMetrics() {
        return metrics;
    }

    /**
     * Converts a map coordinate back to screen pixels and redraws the cross there, so the cross
     * keeps a fixed on-screen size whatever the zoom.
     */
    private void updateCross(Coordinate mapCoords) {
        PointF touchPoint =
                getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(
                        mapCoords.x, mapCoords.y);
        updateCross(touchPoint.x, touchPoint.y);
    }

    private void updateCross(float x, float y) {
        // Both layers are cleared first, so at most one cross and one centre point ever exist;
        // this also rebuilds row 0 that moveCoord later overwrites.
        coordsLineLayer.clear();
        coordsPointLayerBg.clear();
        final MapViewSettings mapViewSettings =
                getMapComponent().getMapViewSettings();
        final GeometryFactory gf = new GeometryFactory();
        // Each arm is laid out in screen pixels, from x − radius to x + radius and from y − radius
        // to y + radius, then each end is converted to map coordinates.
        LineString ls =
                gf.createLineString(new Coordinate[] {
                        JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(
                                x - radius, y)),
                        JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(
                                x + radius, y)) });
        coordsLineLayer.addGeometry(ls);
        ls = gf.createLineString(new Coordinate[] {
                JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(
                        x, y - radius)),
                JtsGeometryHelper.createCoordinate(mapViewSettings.mapCoordsFromScreenCoords(
                        x, y + radius)) });
        coordsLineLayer.addGeometry(ls);
        coordsPointLayerBg.addGeometry(JtsGeometryHelper.createPoint(mapViewSettings.mapCoordsFromScreenCoords(
                x, y)));
    }

    /**
     * Builds an extent as wide as one tile at the current scale resolution, tileSize × resolution,
     * and lets AMLTileRenderer derive the map scale from it with the screen's horizontal dpi.
     */
    protected double calcMapScale(MapViewSettings mapViewSettings) {
        double res =
                mapViewSettings.getMapReferenceSystem().getScaleResolution(
                        mapViewSettings.getScaleIndex());

        MapExtent maxExtent =
                new MapExtent(0, 0, mapViewSettings.tileSize * res, 0);
        return AMLTileRenderer.countScale(mapViewSettings.tileSize,
                mapViewSettings.xdpi, maxExtent,
                mapViewSettings.getMapReferenceSystem());
    }

    /**
     * Converts fingerOffset from dp to pixels and multiplies by the current scale resolution; e.g.
     * 60 dp at density 2.0 is 120 px, and at a resolution of 0.5 that gives an offset of 60 in map
     * units.
     */
    protected double calcFingerOffset(MapViewSettings mapViewSettings) {
        double res =
                mapViewSettings.getMapReferenceSystem().getScaleResolution(
                        mapViewSettings.getScaleIndex());
        return (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                fingerOffset, metrics) * res);
    }

    protected boolean isInSingleShowMode() {
        return singleShowMode;
    }

    protected void setShowStarted(boolean value) {
        showStarted = value;
    }

    /**
     * A non-empty list goes on to highlighting and the dialog; an empty one shows a toast, ends
     * the tool in single-show mode, and clears showStarted so touches work again.
     */
    protected void finishIdentification(List<IdentifiedGeometryObject> foundObjects) {
        if (foundObjects.size() >= 1) {
            invalidateMapView();
            showSelectedRecord(foundObjects);
        } else {
            Toast.makeText(
                    MapComponent.getInstance().getAppContext(),
                    R.string.road_identification_tool_no_data,
                    Toast.LENGTH_SHORT).show();
            if (singleShowMode) {
                finish();
            }
            showStarted = false;
        }
    }

    /**
     * Runs on the UI thread after the blink; the list is copied into an ArrayList because the
     * Bundle stores parcelable lists of that type.
     */
    protected void showResult(List<IdentifiedGeometryObject> foundObjects) {
        if (foundObjects.size() > 0) {
            // A recycled tool returns here without opening the dialog and without the single-show
            // finish below.
            if (isRecycled()) {
                return;
            }
            FragmentTransaction fragmentTransaction = getMapView().getFragmentManager().beginTransaction();
            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList("searchResultKey",
                    new ArrayList<IdentifiedGeometryObject>(foundObjects));
            objectDialog = new IdentifiedRoadInfoDialog();
            objectDialog.setArguments(arguments);
            fragmentTransaction.add(objectDialog, "dialog");
            // commitAllowingStateLoss lets the dialog be added even if the activity state was
            // already saved while the blink was running.
            fragmentTransaction.commitAllowingStateLoss();
        }
        // A single-show tool ends once the dialog is queued.
        if (singleShowMode) {
            finish();
        }
        showStarted = false;
    }

    @Override
    public boolean addMapToolbarItems(MapViewBase mapView) {
        // The toolbar is cleared first so repeated calls do not stack buttons; a map view without
        // a toolbar is refused with an exception.
        clearToolbar();
        if (!(mapView instanceof MapViewBaseWithToolbar)) {
            throw new IllegalStateException(
                    "Cannot add map toolbar items to non MapViewToolbar instances");
        }

        // In single-show mode no buttons are added and false is returned without calling the base
        // class.
        if (singleShowMode) {
            return false;
        }
        final MapViewBaseWithToolbar mvt = (MapViewBaseWithToolbar) mapView;

        pointRoadButton =
                addImageButtonToMapToolbar(mvt, null,
                        R.drawable.road_identification_point, true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Toggles between navigation and crosshair placement; setOperationMode
                        // also refreshes the button states.
                        setOperationMode(!mapNavigationMode);
                    }

                }, null);

        identifyRoadButton =
                addImageButtonToMapToolbar(mvt, null,
                        R.drawable.road_identification, true, new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The identify button is only enabled while the point layer has a row, so
                        // row 0 exists here; its map position is turned back into screen pixels
                        // because the search takes screen coordinates.
                        PointF point =
                                mapView.getMapComponent().getMapViewSettings().screenCoordsFromMapCoords(
                                        coordsPointLayerBg.getRow(0).geometry.getX(),
                                        coordsPointLayerBg.getRow(0).geometry.getY());
                        searchForObject(point.x, point.y);
                    }
                }, null);
        updateMapToolbarItems();
        return super.addMapToolbarItems(mapView);
    }

    @Override
    protected void executeTool() {
        super.executeTool();

        metrics =
                MapComponent.getInstance().getAppContext().getResources().getDisplayMetrics();
        resources =
                MapComponent.getInstance().getAppContext().getResources();
        TemporalMapLayerCollection notificationLayers =
                getMapView().getTemporalLayers();

        // Uses calculateDipValue so a null metrics object leaves the size in raw pixels.
        radius = calculateDipValue(metrics, measurePointSizeBg) / 2;

        // Circle without fill, sized to the full diameter, marks the crosshair centre; the line
        // style for the arms shares its colour.
        PointSymbolizer pointFigureStyle =
                new PointSymbolizer(null, 0, Float.MAX_VALUE);
        pointFigureStyle.setPointStyle(PointSymbolizer.Marks.CIRCLE_WITHOUT_FILL);
        pointFigureStyle.setPointSize(radius * 2, null);
        pointFigureStyle.setMarksBorderWidth(2.0f, metrics);
        pointFigureStyle.setPointColor(measurePointColorBg);
        LineSymbolizer measureLineStyle =
                new LineSymbolizer(null, 0, Float.MAX_VALUE);
        Stroke strokeFigureStyle = new Stroke();
        strokeFigureStyle.setStrokeColor(measurePointColorBg);
        measureLineStyle.setStroke(strokeFigureStyle);
        // The point layer is created before the line layer; the casts match the geometry types
        // passed in.
        coordsPointLayerBg =
                (MemoryMapLayer<Point, Object>) notificationLayers.addMemoryLayer(
                        GeometryType.POINT, pointFigureStyle);
        coordsLineLayer =
                (MemoryMapLayer<LineString, Object>) notificationLayers.addMemoryLayer(
                        GeometryType.LINESTRING, measureLineStyle);
        // setOperationMode returns early when the mode is unchanged, so this call only switches
        // modes if navigation mode was already on.
        if (!singleShowMode) {
            setOperationMode(false);
        }
    }

    @Override
    public boolean isNavigationToolAllowed(MapToolType toolType) {
        return mapNavigationMode || toolType != MapToolType.PAN;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mapNavigationMode || isRecycled()) {
            return false;
        }

        if (showStarted) {
            return false;
        }

        if (event.getPointerCount() == 1) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    onOnePointerDown(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_MOVE:
                    onOnePointerMove(event.getX(), event.getY());
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    onOnePointerUp();
                    break;
            }
        }
        return false;
    }

    /**
     * Dragging redraws the cross at the finger, then records the new map position through
     * moveCoord.
     */
    private void onOnePointerMove(float x, float y) {
        if (currentTouchPoint == null)
            currentTouchPoint = new PointF();
        currentTouchPoint.set(x, y);
        updateCross(x, y);
        moveCoord(JtsGeometryHelper.createPoint(getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(
                x, y)));
        this.updatePanels();
        invalidateMapView();
    }

    /**
     * Overwrites row 0 only when the point layer already has a row; currentMapPoint is updated
     * either way.
     */
    private void moveCoord(final Point coord) {
        if ((coordsPointLayerBg != null)
                && (coordsPointLayerBg.getRowsCount() > 0)) {
            coordsPointLayerBg.setGeometry(0, coord);
        }
        currentMapPoint = new MapPoint(coord.getX(), coord.getY());
    }

    /**
     * Releasing the finger keeps the cross where it is and only drops the current touch point.
     */
    private void onOnePointerUp() {
        currentTouchPoint = null;
        this.updatePanels();
        invalidateMapView();
    }

    /**
     * A press sets a new crosshair point rather than moving the existing one.
     */
    private void onOnePointerDown(float x, float y) {
        if (currentTouchPoint == null)
            currentTouchPoint = new PointF();
        currentTouchPoint.set(x, y);
        setTouchPoint(x, y);
    }

    /**
     * Public entry that places the cross at screen position (x, y): it stores the point, draws the
     * cross and re-enables the identify button because the point layer now has a row.
     */
    public void setTouchPoint(float x, float y) {
        insertCoord(JtsGeometryHelper.createPoint(getMapComponent().getMapViewSettings().mapCoordsFromScreenCoords(
                x, y)));
        updateCross(x, y);
        updateMapToolbarItems();
        this.updatePanels();
    }

    /**
     * Replaces any earlier point, so the layer holds one point and the identify button always uses
     * the latest one.
     */
    private void insertCoord(Point coord) {
        clearPointLayers(); // If Insert then clear all Points
        coordsPointLayerBg.addGeometry(coord);
        currentMapPoint = new MapPoint(coord.getX(), coord.getY());
    }

    /**
     * Redraws the map view only when there was something to remove.
     */
    private void clearPointLayers() {
        if (coordsPointLayerBg.getRowsCount() > 0) {
            coordsPointLayerBg.clear();
            getMapView().invalidateView();
        }
    }

    private void updatePanels() {}

    @Override
    protected void recycleTool() {
        super.recycleTool();
        removeSelectionMemoryLayer();
    }

    private void removeSelectionMemoryLayer() {
        if (selectionMemoryLayer == null) {
            return;
        }
        getMapView().getTemporalLayers().removeLayer(selectionMemoryLayer);
        selectionMemoryLayer.recycle();
    }

    /**
     * Setting the current mode again does nothing; a change refreshes the toolbar so the point
     * button's selected state follows the mode.
     */
    private void setOperationMode(boolean mode) {
        if (mapNavigationMode == mode)
            return;

        mapNavigationMode = mode;
        updateMapToolbarItems();
    }

    @Override
    public void onBackPressed() {
        stopCustomTool();
    }

    /**
     * Public entry that identifies at a screen position directly, without placing the cross first.
     */
    public void showScreenPositionInfo(float x, float y) {
        searchForObject(x, y);
    }

    /**
     * Highlights the first found object's geometry, then blinks it on a background thread and
     * opens the dialog on the UI thread once the blink is over.
     */
    @TargetApi(11)
    private void showSelectedRecord(
            final List<IdentifiedGeometryObject> foundObjects) {
        final GeometryType selectionLayerType =
                JtsGeometryHelper.getGeometryType(foundObjects.get(0).getGeometry());
        // The selection layer is reused and cleared when the geometry type matches; otherwise it
        // is removed and rebuilt with the style for the new type.
        if ((selectionMemoryLayer != null)
                && (selectionLayerType == selectionLayerGeometryType)) {
            selectionMemoryLayer.clear();
        } else {
            removeSelectionMemoryLayer();
            selectionLayerGeometryType = selectionLayerType;
            addSelectionMemoryLayer();
        }
        addGeometryToSelectionLayer(
                foundObjects.get(0).getGeometry());
        // A recycled tool stops after the geometry is added, so no blink or dialog follows.
        if (isRecycled()) {
            return;
        }
        new AsyncTask<List<IdentifiedGeometryObject>, Void, List<IdentifiedGeometryObject>>() {

            @Override
            protected void onPreExecute() {
                ScreenOrientationHelper.lockScreenOrientation(
                        (Activity) getMapView().getContext());
            }

            @Override
            protected List<IdentifiedGeometryObject> doInBackground(
                    List<IdentifiedGeometryObject>... params) {
                // The blink sleeps on this worker thread so the UI thread stays free; the list
                // passes through unchanged to onPostExecute.
                blinkSelectionLayer();
                return params[0];
            }

            @Override
            protected void onPostExecute(
                    List<IdentifiedGeometryObject> foundObjects) {
                try {
                    showResult(foundObjects);
                } finally {
                    ScreenOrientationHelper.unlockScreenOrientation((Activity) getMapView()
                            .getContext());
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                foundObjects);
    }

    /**
     * Waits, hides, shows and finally clears the selection layer, 300 ms apart (900 ms in all), so
     * the highlight flashes and then disappears before the dialog opens.
     */
    private void blinkSelectionLayer() {
        if (isRecycled()) {
            return;
        }

        try {
            Thread.sleep(300);

            selectionMemoryLayer.setVisible(false);
            invalidateMapView();
            Thread.sleep(300);
            selectionMemoryLayer.setVisible(true);
            invalidateMapView();
            Thread.sleep(300);
            selectionMemoryLayer.clear();
            invalidateMapView();
        } catch (InterruptedException e) {
            Log.w(tag, "InterruptedException: " + e.getMessage());
        }
    }

    private void addGeometryToSelectionLayer(Geometry geom) {
        selectionMemoryLayer.addGeometry(geom);
        invalidateMapView();
    }

    /**
     * Creates the selection layer for the geometry type stored in selectionLayerGeometryType, so
     * that field must be set before this is called.
     */
    private <T extends Geometry> void addSelectionMemoryLayer() {
        selectionMemoryLayer =
                (MemoryMapLayer<Geometry, Object>) getMapView().getTemporalLayers().addMemoryLayer(
                        selectionLayerGeometryType,
                        SelectionStyleHolder.getSelectionSymbolizerFor(
                                this.getMapView().getContext(),
                                selectionLayerGeometryType));
    }

    private void updateMapToolbarItems() {
        // single show mode adds no buttons
        if (isRecycled() || singleShowMode) return;

        // The point button shows as selected while placement mode is active.
        pointRoadButton.setSelected(!mapNavigationMode);

        // Identification is possible only once a crosshair point exists.
        if (coordsPointLayerBg != null && !coordsPointLayerBg.getRows().isEmpty()) {
            identifyRoadButton.setEnabled(true);
        } else {
            identifyRoadButton.setEnabled(false);
        }
        identifyRoadButton.setSelected(false);
    }

    /**
     * Converts a dp value to pixels; e.g. 15 at a density of 2.0 becomes 30. With null metrics the
     * input comes back unconverted.
     */
    private float calculateDipValue(DisplayMetrics metrics, float px) {
        if (metrics == null) {
            return px;
        }
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, metrics);
    }

}
