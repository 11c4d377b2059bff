package pl.com.norveno.android.mapview.maptools;

/**
 * The map's own navigation that a running tool may allow or not.
 */
public enum MapToolType {
    PAN,
    ZOOM
}
