package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual;

import com.vividsolutions.jts.geom.Coordinate;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape of a polygon of a given area placed around a point: a square (north up) or a circle
 * (of 36 vertices, whose area comes within 0.6 % of the circle's).
 */
public enum GeometryShape {
    SQUARE,
    CIRCLE;

    private static final int CIRCLE_VERTICES = 36;

    /**
     * The vertices (not closed) of the shape of that area (square metres) around the centre, in a
     * system in metres.
     */
    public List<Coordinate> vertices(Coordinate centre, double area) {
        List<Coordinate> vertices = new ArrayList<>();
        if (this == SQUARE) {
            double half = Math.sqrt(area) / 2;
            vertices.add(new Coordinate(centre.x - half, centre.y - half));
            vertices.add(new Coordinate(centre.x + half, centre.y - half));
            vertices.add(new Coordinate(centre.x + half, centre.y + half));
            vertices.add(new Coordinate(centre.x - half, centre.y + half));
        } else {
            double radius = Math.sqrt(area / Math.PI);
            for (int i = 0; i < CIRCLE_VERTICES; i++) {
                double angle = 2 * Math.PI * i / CIRCLE_VERTICES;
                vertices.add(new Coordinate(centre.x + radius * Math.cos(angle), centre.y + radius * Math.sin(angle)));
            }
        }
        return vertices;
    }
}
