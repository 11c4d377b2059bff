package pl.com.norveno.android.mapview;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.geo.JtsGeometryHelper;
import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.geo.SelectionLayerManager;
import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerData;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.MapLoaderHelper;
import pl.com.norveno.android.mapview.commons.MapViewEvents;

/**
 * The app's map: the state the map view and its tools share, and the local broadcast manager over
 * which the tools send their "mapView:" actions.
 */
public class MapComponent {
    private static MapComponent instance;

    private final Context appContext;
    private final LocalBroadcastManager localBroadcastManager;
    private final GpsMapComponent gpsComponent;
    private final MapViewSettings mapViewSettings = new MapViewSettings();
    private final SelectionLayerManager selectionLayerManager = new SelectionLayerManager();
    public static final int WGS84 = 4326;
    private static final MapExtent POLAND_WGS84 = new MapExtent(14.12, 49.0, 24.15, 54.84);
    private MapExtent visibleExtent;
    private int viewWidth;
    private int viewHeight;

    private MapComponent(Context context) {
        appContext = context.getApplicationContext();
        localBroadcastManager = LocalBroadcastManager.getInstance(context.getApplicationContext());
        gpsComponent = new GpsMapComponent(context);
    }

    public static void initInstance(Context context) {
        instance = new MapComponent(context);
    }

    public static MapComponent getInstance() {
        return instance;
    }

    /**
     * Whether the map has a project to show.
     */
    public boolean isInitialized() {
        return AppProperties.getInstance().getCurrentProjectName() != null;
    }

    /**
     * Makes the map show the extent.
     */
    public void zoomToExtent(MapExtent extent) throws InvalidExtentException {
        if (extent == null || !(extent.getWidth() >= 0 && extent.getHeight() >= 0)) {
            throw new InvalidExtentException("Cannot show the extent " + (extent == null ? null : extent.serialize()));
        }
        visibleExtent = extent;
        if (extent.getWidth() == 0 && extent.getHeight() == 0) {
            // a point is shown in the middle at the most detailed scale of the map shown
            MapReferenceSystem system = mapViewSettings.getMapReferenceSystem();
            setMapExtent(extent, MapLoaderHelper.getEstimatedScale(fromMapSystem(),
                    JtsGeometryHelper.createPoint(toMapSystem().transform(extent.getCenter())), system.getScaleResolution(system.getMaxScaleIndex())));
        }
    }

    /**
     * Shows the extent, or with a resolution (map units a pixel; -1 fits the extent) its centre
     * at that resolution. An extent that cannot be shown is ignored.
     */
    public void setMapExtent(MapExtent extent, double scale) {
        if (extent != null && scale > 0) {
            MapPoint center = extent.getCenter();
            double halfWidth = scale * Math.max(viewWidth, mapViewSettings.tileSize) / 2;
            double halfHeight = scale * Math.max(viewHeight, mapViewSettings.tileSize) / 2;
            extent = new MapExtent(center.x - halfWidth, center.y - halfHeight, center.x + halfWidth, center.y + halfHeight);
        }
        try {
            zoomToExtent(extent);
        } catch (InvalidExtentException e) {
            Log.w(MapComponent.class.getSimpleName(), e.getMessage());
        }
    }

    /**
     * Drops the renderer's queued drawing tasks; the renderer stand-in queues none.
     */
    public void cancelTasksFromQueue() {
    }

    public SelectionLayerManager getSelectionLayerManager() {
        return selectionLayerManager;
    }

    /**
     * The extent the map shows: the one zoomed to last, or at first Poland's in the project's
     * system.
     */
    public MapExtent getVisibleExtent() {
        if (visibleExtent == null) {
            SRSTransformation fromWgs = new SRSTransformation(WGS84, AppProperties.getInstance().getProjectEpsg());
            MapPoint southWest = fromWgs.transform(new MapPoint(POLAND_WGS84.minX, POLAND_WGS84.minY));
            MapPoint northEast = fromWgs.transform(new MapPoint(POLAND_WGS84.maxX, POLAND_WGS84.maxY));
            visibleExtent = new MapExtent(southWest.x, southWest.y, northEast.x, northEast.y);
        }
        return visibleExtent;
    }

    /**
     * What the view shows of the visible extent: one scale for both axes, the extent fitted into
     * the view.
     */
    private MapExtent shownExtent() {
        MapExtent extent = getVisibleExtent();
        if (viewWidth <= 0 || viewHeight <= 0) {
            return extent;
        }
        double resolution = Math.max(extent.getWidth() / viewWidth, extent.getHeight() / viewHeight);
        MapPoint center = extent.getCenter();
        return new MapExtent(center.x - resolution * viewWidth / 2, center.y - resolution * viewHeight / 2,
                center.x + resolution * viewWidth / 2, center.y + resolution * viewHeight / 2);
    }

    /**
     * Whether the project's system is in degrees rather than metres.
     */
    public boolean isProjectGeographic() {
        return SRSTransformation.isGeographic(AppProperties.getInstance().getProjectEpsg());
    }

    /**
     * Shows the square of the half side (metres) around the point.
     */
    public void zoomAround(MapPoint center, double halfSideMetres) throws InvalidExtentException {
        double halfX = halfSideMetres;
        double halfY = halfSideMetres;
        if (isProjectGeographic()) {
            halfY = halfSideMetres / SRSTransformation.METRES_PER_DEGREE;
            halfX = halfY / Math.cos(Math.toRadians(center.y));
        }
        zoomToExtent(new MapExtent(center.x - halfX, center.y - halfY, center.x + halfX, center.y + halfY));
    }

    /**
     * The extent of the current map's vector and raster layers, in the project's system.
     */
    public MapExtent getLayersExtent(MetaDatabaseHelper helper) throws SQLException {
        MapExtent extent = null;
        for (MapLayer mapLayer : helper.getDaoFor(MapLayer.class).queryForEq("map_id", QueryHelper.getCurrentMap(helper).getId())) {
            LayerData data = QueryHelper.getLayerData(helper, mapLayer.getLayer()).getData();
            MapExtent layerExtent = null;
            if (data instanceof LayerVector) {
                layerExtent = vectorExtent(((LayerVector) data).getDataTableName());
            } else if (data instanceof LayerRaster) {
                layerExtent = MapExtent.deserialize(((LayerRaster) data).getDataExtent());
            } else if (data instanceof LayerRasterGeoPackage) {
                layerExtent = MapExtent.deserialize(((LayerRasterGeoPackage) data).getDataExtent());
            }
            if (layerExtent != null) {
                extent = extent == null ? layerExtent : extent.union(extent, layerExtent);
            }
        }
        return extent;
    }

    private static MapExtent vectorExtent(String table) throws SQLException {
        try {
            return AMLDatabase.getInstance().getExtent(table, null);
        } catch (jsqlite.Exception e) {
            throw new SQLException(e);
        }
    }

    /**
     * The centre of the map in the reference system of the map shown (getMapViewSettings), the
     * one its last placement is kept in.
     */
    public MapPoint getMapCenter() {
        return toMapSystem().transform(getVisibleExtent().getCenter());
    }

    /**
     * The index of the map system's scale that comes nearest to what a pixel shows now.
     */
    public int getScaleIndex() {
        double resolution = MapLoaderHelper.getEstimatedScale(toMapSystem(), JtsGeometryHelper.createPoint(getVisibleExtent().getCenter()), getResolution());
        return mapViewSettings.getMapReferenceSystem().getScaleIndex(resolution);
    }

    /**
     * From the project's system, which the map view shows, into the system of the map shown.
     */
    SRSTransformation toMapSystem() {
        return new SRSTransformation(AppProperties.getInstance().getProjectEpsg(), mapViewSettings.getMapReferenceSystem().getSRID());
    }

    /**
     * From the system of the map shown into the project's, which the map view shows.
     */
    SRSTransformation fromMapSystem() {
        return new SRSTransformation(mapViewSettings.getMapReferenceSystem().getSRID(), AppProperties.getInstance().getProjectEpsg());
    }

    /**
     * The size in pixels of the view that shows the map.
     */
    public void setViewSize(int width, int height) {
        viewWidth = width;
        viewHeight = height;
    }

    /**
     * The map point under the pixel of the map view.
     */
    public MapPoint toMapPoint(PointF pixel) {
        if (viewWidth <= 0 || viewHeight <= 0) {
            return new MapPoint(Double.NaN, Double.NaN);
        }
        MapExtent extent = shownExtent();
        return new MapPoint(extent.minX + pixel.x / viewWidth * extent.getWidth(),
                extent.maxY - pixel.y / viewHeight * extent.getHeight());
    }

    /**
     * The pixel of the map view that shows the map point.
     */
    public PointF toPixel(MapPoint point) {
        MapExtent extent = shownExtent();
        return new PointF((float) ((point.x - extent.minX) / extent.getWidth() * viewWidth),
                (float) ((extent.maxY - point.y) / extent.getHeight() * viewHeight));
    }

    /**
     * The map units a pixel of the map view shows.
     */
    public double getResolution() {
        return viewWidth > 0 ? shownExtent().getWidth() / viewWidth : getVisibleExtent().getWidth();
    }

    public Context getAppContext() {
        return appContext;
    }

    /**
     * Drops what the map drew of the measurement layers; with refresh the map view redraws them.
     */
    public void clearMeasurementCache(boolean refresh) {
        if (refresh) {
            invalidateMapView();
        }
    }

    /**
     * Has the map view draw the map again.
     */
    public void invalidateMapView() {
        localBroadcastManager.sendBroadcast(new Intent(MapViewEvents.ACTION_REFRESH_VIEW));
    }

    /**
     * Drops the map's drawn tiles; with refresh the map view redraws them.
     */
    public void clearMemoryCache(boolean refresh) {
        clearMeasurementCache(refresh);
    }

    public LocalBroadcastManager getLocalBroadcastManager() {
        return localBroadcastManager;
    }

    public MapViewSettings getMapViewSettings() {
        return mapViewSettings;
    }

    public GpsMapComponent getGpsComponent() {
        return gpsComponent;
    }
}
