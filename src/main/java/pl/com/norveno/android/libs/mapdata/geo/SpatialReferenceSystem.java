package pl.com.norveno.android.libs.mapdata.geo;

import pl.com.norveno.android.geo.SRSTransformation;

/**
 * Reference systems the app names by themselves, the ones a project may be in, each with the
 * area (in WGS 84 degrees) it is made for.
 */
public enum SpatialReferenceSystem {
    WGS84(4326, -180, -90, 180, 90),
    PSEUDO_MERCATOR(3857, -180, -85.06, 180, 85.06),
    CS92(2180, 14.14, 49.0, 24.15, 54.84),
    CS2000_15(2176, 14.14, 50.26, 16.5, 55.35),
    CS2000_18(2177, 16.5, 49.39, 19.5, 55.93),
    CS2000_21(2178, 19.5, 49.09, 22.5, 54.55),
    CS2000_24(2179, 22.5, 49.0, 24.15, 54.41);

    public final int srid;
    private final MapExtent areaOfUse;

    SpatialReferenceSystem(int srid, double minLon, double minLat, double maxLon, double maxLat) {
        this.srid = srid;
        this.areaOfUse = new MapExtent(minLon, minLat, maxLon, maxLat);
    }

    /**
     * The system of that SRID, or null when the app has none.
     */
    public static SpatialReferenceSystem findBySRID(int srid) {
        for (SpatialReferenceSystem system : values()) {
            if (system.srid == srid) {
                return system;
            }
        }
        return null;
    }

    /**
     * The extent, in the system's own units, that its area of use covers: the bounds of the
     * area's corners and edge midpoints brought into the system.
     */
    public MapExtent getFullExtent() {
        SRSTransformation fromWgs = new SRSTransformation(WGS84.srid, srid);
        MapExtent full = null;
        for (double x : new double[]{areaOfUse.minX, areaOfUse.getCenter().x, areaOfUse.maxX}) {
            for (double y : new double[]{areaOfUse.minY, areaOfUse.getCenter().y, areaOfUse.maxY}) {
                MapPoint point = fromWgs.transform(new MapPoint(x, y));
                MapExtent pointExtent = new MapExtent(point.x, point.y, point.x, point.y);
                full = full == null ? pointExtent : full.union(full, pointExtent);
            }
        }
        return full;
    }
}
