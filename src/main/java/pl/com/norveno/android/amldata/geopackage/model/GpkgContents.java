package pl.com.norveno.android.amldata.geopackage.model;

/**
 * A row of gpkg_contents: a table of the GeoPackage, its kind and reference system.
 */
public class GpkgContents {
    public String tableName;
    public String dataType;
    public Integer srsId;
}
