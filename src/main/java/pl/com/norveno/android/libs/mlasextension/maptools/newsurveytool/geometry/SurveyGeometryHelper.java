package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.geometry;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.OperationMode;

/**
 * The geometry of a survey's points, of the kind its survey measures.
 */
public final class SurveyGeometryHelper {

    private SurveyGeometryHelper() {
    }

    /**
     * A point, a multi line string or a multi polygon (closed back to its first point) of the
     * coordinates, or null when there are too few of them (two for a line, three for a polygon).
     * With asSimple the line or polygon is not wrapped in a collection.
     */
    public static Geometry prepareGeometry(OperationMode mode, List<Coordinate> coordinates, boolean asSimple, int srid) {
        GeometryFactory factory = new GeometryFactory();
        Geometry geometry;
        if (mode == OperationMode.MEASURE_POINT) {
            geometry = coordinates.isEmpty() ? null : factory.createPoint(coordinates.get(0));
        } else if (mode == OperationMode.MEASURE_LINE) {
            LineString line = coordinates.size() < 2 ? null : factory.createLineString(coordinates.toArray(new Coordinate[0]));
            geometry = line == null || asSimple ? line : factory.createMultiLineString(new LineString[]{line});
        } else {
            List<Coordinate> ring = new ArrayList<>(coordinates);
            if (ring.size() >= 3) {
                ring.add(ring.get(0));
            }
            Polygon polygon = ring.size() < 4 ? null : factory.createPolygon(factory.createLinearRing(ring.toArray(new Coordinate[0])), null);
            geometry = polygon == null || asSimple ? polygon : factory.createMultiPolygon(new Polygon[]{polygon});
        }
        if (geometry != null) {
            geometry.setSRID(srid);
        }
        return geometry;
    }

    public static Coordinate transformCoordinate(Coordinate coordinate, int fromSrid, int toSrid) {
        return fromSrid == toSrid ? coordinate : new SRSTransformation(fromSrid, toSrid).transform(coordinate);
    }
}
