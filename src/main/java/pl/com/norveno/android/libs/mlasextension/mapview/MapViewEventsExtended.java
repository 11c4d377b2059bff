/*
 * Declares the string action names, each prefixed "mapView:", that this module adds to those
 * inherited from MapViewEvents, plus one parameter key; the class holds only constants and no
 * behaviour.
 */
package pl.com.norveno.android.libs.mlasextension.mapview;

import pl.com.norveno.android.mapview.commons.MapViewEvents;

public class MapViewEventsExtended extends MapViewEvents
{
    public static final String ACTION_START_ROAD_IDENTIFICATION = "mapView:startRoadIdentification";
    public static final String ACTION_START_MTAKS_IDENTIFICATION = "mapView:startIdentificationmTaks";
    public static final String ACTION_START_IDENTIFICATION = "mapView:startIdentification";
    public static final String ACTION_ZOOM_TO_ANIMATION = "mapView:zoomToAnimation";
    public static final String ACTION_UPDATE_TRACKLOG_SHORTCUT = "mapView:updateTracklogShortcut";
    public static final String ACTION_UPDATE_FIRELOG_SHORTCUT = "mapView:updateFirelogShortcut";

    public static final String ACTION_AVERAGE_GPS_POINTS = "mapView:averageGpsPoints";

    public static final String ACTION_BLINK_GEOMETRY = "mapView:blinkGeometry";
    /**
     * Unlike its neighbours this value carries no "mapView:" prefix, so it is a key for a
     * parameter rather than an action name.
     */
    public static final String GEOMETRY_PARAM = "geometry";

    public static final String ACTION_START_LAYER_MEASUREMENT = "mapView:startLayerMeasurement";
    public static final String ACTION_CLEAR_MEASUREMENTS = "mapView:measurementsClear";
    /**
     * Has no ACTION_ prefix in its name, but its value follows the same "mapView:" action form.
     */
    public static final String SHOW_INSERT_SHAPE_DIALOG = "mapView:showInsertShapeDialog";
    public static final String ACTION_INSERT_POLYGON_WITH_AREA = "mapView:insertPolygonWithArea";
}
