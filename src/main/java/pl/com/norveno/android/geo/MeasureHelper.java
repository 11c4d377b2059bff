/*
 * Measures line lengths and polygon areas in metres and prints them in a unit. A line's length is
 * the sum of the metre offsets of its segments. In a geographic system, degrees are scaled by
 * METRES_PER_DEGREE, and east-west distances also by the cosine of latitude. Projected coordinates
 * are taken as metres as they stand.
 */
package pl.com.norveno.android.geo;

import android.content.Context;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;

import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.geo.AreaUnits;
import pl.com.norveno.android.libs.commons.geo.LengthUnits;

/**
 * Lengths and areas in metres of lines and polygons in a reference system; one in degrees is
 * measured on the metres of a degree at the geometry's latitude.
 */
public final class MeasureHelper {

    private MeasureHelper() {
    }

    public static double measureLineLength(List<Coordinate> coordinates, int srid) {
        double length = 0;
        // Starting at 1 pairs each point with the one before, so fewer than two points give 0.
        for (int i = 1; i < coordinates.size(); i++) {
            double[] offset = metresOffset(coordinates.get(i - 1), coordinates.get(i), srid);
            length += Math.hypot(offset[0], offset[1]);
        }
        return length;
    }

    /**
     * The offset in metres (east, north) from one point to another.
     */
    public static double[] metresOffset(Coordinate from, Coordinate to, int srid) {
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        if (SRSTransformation.isGeographic(srid)) {
            // The mean latitude of the two points scales dx: at 60 degrees cos is 0.5, so one
            // degree east is 55660 m.
            dx *= Math.cos(Math.toRadians((from.y + to.y) / 2)) * SRSTransformation.METRES_PER_DEGREE;
            dy *= SRSTransformation.METRES_PER_DEGREE;
        }
        return new double[]{dx, dy};
    }

    public static double measurePolygonArea(Geometry geometry, int srid) {
        double area = geometry.getArea();
        if (SRSTransformation.isGeographic(srid)) {
            // One cosine, at the centroid's latitude, scales the whole area.
            area *= Math.cos(Math.toRadians(geometry.getCentroid().getY())) * SRSTransformation.METRES_PER_DEGREE * SRSTransformation.METRES_PER_DEGREE;
        }
        return area;
    }

    public static String getAreaWithUnit(Context context, double squareMetres, AreaUnits unit) {
        // Locale.ENGLISH keeps the decimal separator a dot on any device locale.
        return String.format(Locale.ENGLISH, "%.2f %s", squareMetres / unit.squareMetres, unit.symbol);
    }

    public static String getLengthWithUnit(Context context, double metres, LengthUnits unit) {
        return String.format(Locale.ENGLISH, "%.2f %s", metres / unit.metres, unit.symbol);
    }
}
