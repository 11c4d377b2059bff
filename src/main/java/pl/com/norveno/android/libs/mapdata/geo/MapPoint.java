package pl.com.norveno.android.libs.mapdata.geo;

/**
 * A point in a map's reference system; NaN coordinates mark no point.
 */
public class MapPoint {
    public final double x;
    public final double y;

    public MapPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public boolean isInvalid() {
        return Double.isNaN(x) || Double.isNaN(y);
    }
}
