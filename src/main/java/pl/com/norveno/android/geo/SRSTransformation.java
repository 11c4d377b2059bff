package pl.com.norveno.android.geo;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.CoordinateFilter;
import com.vividsolutions.jts.geom.Geometry;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.locationtech.proj4j.proj.LongLatProjection;

import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.SpatialReferenceSystem;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Transforms points between two EPSG reference systems (with proj4j).
 */
public class SRSTransformation {
    /**
     * The metres of a degree of latitude (and of longitude at the equator) that lengths in
     * degrees are measured with.
     */
    public static final double METRES_PER_DEGREE = 111320;
    private static final CRSFactory CRS_FACTORY = new CRSFactory();

    private final CoordinateTransform transform;

    public SRSTransformation(int fromSrid, int toSrid) {
        transform = new CoordinateTransformFactory().createTransform(CRS_FACTORY.createFromName("EPSG:" + fromSrid),
                CRS_FACTORY.createFromName("EPSG:" + toSrid));
    }

    public SRSTransformation(SpatialReferenceSystem from, SpatialReferenceSystem to) {
        this(from.srid, to.srid);
    }

    /**
     * The project's system (AppProperties.getProjectEpsg) on either side is taken from its proj4
     * definition, when one is given.
     */
    public SRSTransformation(int fromSrid, String projectProj4Def, int toSrid) {
        transform = new CoordinateTransformFactory().createTransform(crs(fromSrid, projectProj4Def), crs(toSrid, projectProj4Def));
    }

    private static CoordinateReferenceSystem crs(int srid, String projectProj4Def) {
        if (projectProj4Def != null && srid == AppProperties.getInstance().getProjectEpsg()) {
            return CRS_FACTORY.createFromParameters("EPSG:" + srid, projectProj4Def);
        }
        return CRS_FACTORY.createFromName("EPSG:" + srid);
    }

    /**
     * Whether the system is in degrees rather than metres.
     */
    public static boolean isGeographic(int srid) {
        return CRS_FACTORY.createFromName("EPSG:" + srid).getProjection() instanceof LongLatProjection;
    }

    /**
     * The proj4 definition of an EPSG system.
     */
    public static String getProj4Definition(int srid) {
        return CRS_FACTORY.createFromName("EPSG:" + srid).getParameterString();
    }

    public MapPoint transform(MapPoint point) {
        ProjCoordinate result = transform.transform(new ProjCoordinate(point.x, point.y), new ProjCoordinate());
        return new MapPoint(result.x, result.y);
    }

    public Coordinate transform(Coordinate coordinate) {
        ProjCoordinate result = transform.transform(new ProjCoordinate(coordinate.x, coordinate.y), new ProjCoordinate());
        return new Coordinate(result.x, result.y, coordinate.z);
    }

    public Coordinate[] transform(Coordinate[] coordinates) {
        Coordinate[] result = new Coordinate[coordinates.length];
        for (int i = 0; i < coordinates.length; i++) {
            result[i] = transform(coordinates[i]);
        }
        return result;
    }

    /**
     * A transformed copy of the geometry.
     */
    public Geometry transform(Geometry geometry) {
        Geometry result = (Geometry) geometry.clone();
        result.apply(new CoordinateFilter() {
            @Override
            public void filter(Coordinate coordinate) {
                Coordinate transformed = transform(coordinate);
                coordinate.x = transformed.x;
                coordinate.y = transformed.y;
            }
        });
        result.geometryChanged();
        return result;
    }

    /**
     * The transformation itself, for callers that apply it to JTS coordinates and geometries.
     */
    public SRSTransformation getTransformation() {
        return this;
    }
}
