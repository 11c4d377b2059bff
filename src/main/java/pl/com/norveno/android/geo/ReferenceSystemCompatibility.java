package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Envelope;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.Point;

import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Whether a place lies where the project's reference system can hold it.
 */
public final class ReferenceSystemCompatibility {
    /**
     * How far, in the project's units, a point may move on its way to the project's system and
     * back for the system to hold it.
     */
    private static final double ROUND_TRIP_TOLERANCE = 0.01;

    private ReferenceSystemCompatibility() {
    }

    /**
     * The point (in the system of its SRID) goes into the project's system and back to the same
     * place; a place outside the system's reach gives no finite or no same result.
     */
    public static boolean checkIfGeometryFitsProjectsReferenceSystem(Point point) {
        int projectSrid = AppProperties.getInstance().getProjectEpsg();
        try {
            Coordinate projected = new SRSTransformation(point.getSRID(), projectSrid).transform(point.getCoordinate());
            Coordinate back = new SRSTransformation(projectSrid, point.getSRID()).transform(projected);
            Coordinate again = new SRSTransformation(point.getSRID(), projectSrid).transform(back);
            return !Double.isNaN(projected.x) && !Double.isInfinite(projected.x) && !Double.isNaN(projected.y) && !Double.isInfinite(projected.y)
                    && projected.distance(again) <= ROUND_TRIP_TOLERANCE;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Whether the point has finite coordinates, as a transformation that fails does not give.
     */
    public static boolean isMapPointCorrect(Point point) {
        return !Double.isNaN(point.getX()) && !Double.isInfinite(point.getX()) && !Double.isNaN(point.getY()) && !Double.isInfinite(point.getY());
    }

    /**
     * Whether the geometry lies within the full extent of the system of that SRID.
     */
    public static boolean isGeometryInMapExtent(Geometry geometry, int srid) {
        MapExtent full = SpatialReferenceSystem.findBySRID(srid).getFullExtent();
        Envelope envelope = geometry.getEnvelopeInternal();
        return envelope.getMinX() >= full.minX && envelope.getMaxX() <= full.maxX && envelope.getMinY() >= full.minY && envelope.getMaxY() <= full.maxY;
    }
}
