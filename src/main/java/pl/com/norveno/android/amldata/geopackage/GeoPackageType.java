package pl.com.norveno.android.amldata.geopackage;

/**
 * What a GeoPackage holds: its contents' data type.
 */
public enum GeoPackageType {
    RASTER("tiles");

    private final String dataType;

    GeoPackageType(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }
}
