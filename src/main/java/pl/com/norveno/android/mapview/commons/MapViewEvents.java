/*
 * String identifiers for map view actions and events. Every value begins with "mapView:", either
 * through MAP_VIEW_PREFIX or, in the two print constants, spelled out.
 */
package pl.com.norveno.android.mapview.commons;

public class MapViewEvents {
    /**
     * The prefix is written literally here; all fields are compile-time constants, so declaring
     * these before MAP_VIEW_PREFIX does not affect their values.
     */
    public static final String ACTION_PRINT_MAP = "mapView:printMap";
    public static final String ACTION_PRINT_MAP_EXTENT = "mapView:printMapextentPicked";
    /**
     * Concatenations with this prefix are folded at compile time, and the resulting values are
     * inlined into any class that reads them, so changing the prefix needs those classes rebuilt.
     */
    public static final String MAP_VIEW_PREFIX = "mapView:";

    public static final String ACTION_START_MEASURE_LINE = MAP_VIEW_PREFIX + "startMeasureLine";
    public static final String ACTION_START_COORDINATE_TOOL = MAP_VIEW_PREFIX + "startCoordinateTool";
    public static final String ACTION_START_MEASURE_AREA = MAP_VIEW_PREFIX + "startMeasureArea";
    public static final String ACTION_REFRESH_VIEW = MAP_VIEW_PREFIX + "refreshView";
    public static final String ACTION_GPS_INTERRUPTED_ERROR = MAP_VIEW_PREFIX + "gpsInterruptedError";
    public static final String ACTION_UPDATE_GPS_BUTTON = MAP_VIEW_PREFIX + "updateGpsButton";
    public static final String ACTION_SHOW_GPS_CONFIG = MAP_VIEW_PREFIX + "showGpsConfig";
    public static final String ACTION_SHOW_GPS_ALERT = MAP_VIEW_PREFIX + "showGpsAlert";
    public static final String ACTION_SHOW_GPS_ERROR = MAP_VIEW_PREFIX + "showGpsError";
    public static final String ACTION_RESTORE_MAGNIFIER = MAP_VIEW_PREFIX + "restoreMagnifier";
    public static final String ACTION_UPDATE_MAGNIFIER = MAP_VIEW_PREFIX + "updateMagnifier";
    public static final String ACTION_START_EXTENT_PICKER_TOOL = MAP_VIEW_PREFIX + "startExtentPicker";
    public static final String ACTION_ZOOM_TO_FULL_EXTENT = MAP_VIEW_PREFIX + "zoomToFullExtent";
    public static final String ACTION_ZOOM_TO_ACTIVE_GOTO = MAP_VIEW_PREFIX + "zoomToActive";
    public static final String ACTION_ZOOM_TO_1KM_EXTENT = MAP_VIEW_PREFIX + "zoomTo1KmExtent";
    /**
     * The value string, with spellings such as zoomToFireExtend and fireExtend, is the identifier
     * itself: renaming a field leaves it unchanged, but editing the string changes it.
     */
    public static final String ACTION_ZOOM_TO_FIRE_EXTENT = MAP_VIEW_PREFIX + "zoomToFireExtend";
    public static final String ACTION_LOAD_EXTEND_FROM_NOTIFICATION = MAP_VIEW_PREFIX + "fireExtend";
    public static final String ACTION_REFRESH_GOTO = MAP_VIEW_PREFIX + "refreshGoto";
    public static final String ACTION_SCROLL_GPS = MAP_VIEW_PREFIX + "scrollGps";
    public static final String ACTION_SHOW_MOCK_DISABLED_ERROR = MAP_VIEW_PREFIX + "showMockGpsDisabledError";
    public static final String ACTION_UPDATE_MOCK_GPS_STATE = MAP_VIEW_PREFIX + "updateMockGpsState";

    public static final String ACTION_SEND_TEXT = MAP_VIEW_PREFIX + "send";
    public static final String ACTION_ATTRIBUTES_FILTER_SELECTION = MAP_VIEW_PREFIX + "attributesFilterSelection";

    /**
     * Unlike ACTION_PRINT_MAP_EXTENT, whose value is "mapView:printMapextentPicked", this value is
     * "mapView:extentPicked", so the two identifiers never match each other.
     */
    public static final String EVENT_EXTENT_PICKED = MAP_VIEW_PREFIX + "extentPicked";
    /**
     * The two dialog identifiers use the same prefix but drop the ACTION_ naming of the fields
     * above.
     */
    public static final String SHOW_PROGRESS_DIALOG = MAP_VIEW_PREFIX + "showProgressDialog";
    public static final String HIDE_PROGRESS_DIALOG = MAP_VIEW_PREFIX + "hideProgressDialog";
}
