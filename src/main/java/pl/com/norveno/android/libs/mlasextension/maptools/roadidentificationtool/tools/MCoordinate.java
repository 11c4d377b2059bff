package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import com.vividsolutions.jts.geom.Coordinate;

/**
 * A vertex of a measured line: its position and its measure (m, the kilometrage in metres).
 */
public class MCoordinate {
    public final double x;
    public final double y;
    public final double m;

    public MCoordinate(double x, double y, double m) {
        this.x = x;
        this.y = y;
        this.m = m;
    }

    public Coordinate toXYCoordinate() {
        return new Coordinate(x, y);
    }
}
