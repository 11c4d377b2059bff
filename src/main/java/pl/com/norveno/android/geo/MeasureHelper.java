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
        boolean geographic = SRSTransformation.isGeographic(srid);
        double length = 0;
        for (int i = 1; i < coordinates.size(); i++) {
            Coordinate a = coordinates.get(i - 1);
            Coordinate b = coordinates.get(i);
            double dx = b.x - a.x;
            double dy = b.y - a.y;
            if (geographic) {
                dx *= Math.cos(Math.toRadians((a.y + b.y) / 2)) * SRSTransformation.METRES_PER_DEGREE;
                dy *= SRSTransformation.METRES_PER_DEGREE;
            }
            length += Math.hypot(dx, dy);
        }
        return length;
    }

    public static double measurePolygonArea(Geometry geometry, int srid) {
        double area = geometry.getArea();
        if (SRSTransformation.isGeographic(srid)) {
            area *= Math.cos(Math.toRadians(geometry.getCentroid().getY())) * SRSTransformation.METRES_PER_DEGREE * SRSTransformation.METRES_PER_DEGREE;
        }
        return area;
    }

    public static String getAreaWithUnit(Context context, double squareMetres, AreaUnits unit) {
        return String.format(Locale.ENGLISH, "%.2f %s", squareMetres / unit.squareMetres, unit.symbol);
    }

    public static String getLengthWithUnit(Context context, double metres, LengthUnits unit) {
        return String.format(Locale.ENGLISH, "%.2f %s", metres / unit.metres, unit.symbol);
    }
}
