package pl.com.norveno.android.exceptions.gpkg;

/**
 * A GeoPackage file that cannot be made.
 */
public class GpkgCreatorException extends Exception {

    public GpkgCreatorException(String message, Throwable cause) {
        super(message, cause);
    }
}
