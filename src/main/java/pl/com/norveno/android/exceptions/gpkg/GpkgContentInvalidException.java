package pl.com.norveno.android.exceptions.gpkg;

/**
 * Content that a GeoPackage cannot take, such as a tile without data.
 */
public class GpkgContentInvalidException extends Exception {

    public GpkgContentInvalidException(String message) {
        super(message);
    }
}
