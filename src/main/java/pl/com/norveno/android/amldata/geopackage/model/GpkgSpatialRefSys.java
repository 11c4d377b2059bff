package pl.com.norveno.android.amldata.geopackage.model;

/**
 * A row of gpkg_spatial_ref_sys: the organisation's code of a reference system, such as EPSG:2180.
 */
public class GpkgSpatialRefSys {
    public Integer srsId;
    public String organization;
    public Integer organizationCoordsysId;
}
