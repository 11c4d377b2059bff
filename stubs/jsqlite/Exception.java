/*
 * Replacement for the jsqlite binding (SpatiaLite for Android), which no registry serves: the members the app calls,
 * over sqlite-jdbc with Debian's mod_spatialite loaded.
 */
package jsqlite;

public class Exception extends java.lang.Exception {

    public Exception(String message) {
        super(message);
    }

    public Exception(String message, Throwable cause) {
        super(message, cause);
    }
}
