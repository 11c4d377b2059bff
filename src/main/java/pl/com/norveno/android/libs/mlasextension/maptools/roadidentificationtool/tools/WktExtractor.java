package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool.tools;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.LineString;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the vertices of a measured line from its WKT with x, y and m values ("LINESTRING M (x y m,
 * ...)" or a MULTILINESTRING M, whose parts are read in their order).
 */
public final class WktExtractor {

    private WktExtractor() {
    }

    public static List<MCoordinate> extractCoordinates(String wkt) {
        List<MCoordinate> coordinates = new ArrayList<>();
        String body = wkt.substring(wkt.indexOf('(')).replace("(", "").replace(")", "");
        for (String vertex : body.split(",")) {
            String[] values = vertex.trim().split("\\s+");
            coordinates.add(new MCoordinate(Double.parseDouble(values[0]), Double.parseDouble(values[1]),
                    values.length > 2 ? Double.parseDouble(values[values.length - 1]) : 0));
        }
        return coordinates;
    }

    /**
     * The line without its measures, in the reference system given.
     */
    public static Geometry toXY(String wkt, int srid) {
        List<Coordinate> points = new ArrayList<>();
        for (MCoordinate coordinate : extractCoordinates(wkt)) {
            points.add(coordinate.toXYCoordinate());
        }
        LineString line = new GeometryFactory().createLineString(points.toArray(new Coordinate[0]));
        line.setSRID(srid);
        return line;
    }
}
