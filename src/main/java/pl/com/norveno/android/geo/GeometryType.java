package pl.com.norveno.android.geo;

/**
 * The kinds of geometry a map layer holds.
 */
public enum GeometryType {
    POINT,
    LINESTRING,
    POLYGON
}
