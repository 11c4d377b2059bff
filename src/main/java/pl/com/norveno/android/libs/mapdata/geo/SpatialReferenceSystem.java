package pl.com.norveno.android.libs.mapdata.geo;

/**
 * Reference systems the app names by themselves.
 */
public enum SpatialReferenceSystem {
    WGS84(4326);

    public final int srid;

    SpatialReferenceSystem(int srid) {
        this.srid = srid;
    }
}
