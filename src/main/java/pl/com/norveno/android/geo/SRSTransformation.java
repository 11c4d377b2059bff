package pl.com.norveno.android.geo;

import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

/**
 * Transforms points between two EPSG reference systems (with proj4j).
 */
public class SRSTransformation {
    private static final CRSFactory CRS_FACTORY = new CRSFactory();

    private final CoordinateTransform transform;

    public SRSTransformation(int fromSrid, int toSrid) {
        transform = new CoordinateTransformFactory().createTransform(CRS_FACTORY.createFromName("EPSG:" + fromSrid),
                CRS_FACTORY.createFromName("EPSG:" + toSrid));
    }

    public MapPoint transform(MapPoint point) {
        ProjCoordinate result = transform.transform(new ProjCoordinate(point.x, point.y), new ProjCoordinate());
        return new MapPoint(result.x, result.y);
    }
}
