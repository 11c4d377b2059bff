package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.Lineal;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Puntal;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;

/**
 * JTS points and coordinates of map points, and the kind of a JTS geometry.
 */
public final class JtsGeometryHelper {
    private static final GeometryFactory FACTORY = new GeometryFactory();

    private JtsGeometryHelper() {
    }

    public static Coordinate createCoordinate(MapPoint point) {
        return new Coordinate(point.x, point.y);
    }

    public static Coordinate createCoordinate(Point point) {
        return new Coordinate(point.getX(), point.getY());
    }

    public static Point createPoint(MapPoint point) {
        return FACTORY.createPoint(createCoordinate(point));
    }

    /**
     * Points and multi points are POINT, lines LINESTRING, the rest POLYGON.
     */
    public static GeometryType getGeometryType(Geometry geometry) {
        if (geometry instanceof Puntal) {
            return GeometryType.POINT;
        }
        return geometry instanceof Lineal ? GeometryType.LINESTRING : GeometryType.POLYGON;
    }
}
