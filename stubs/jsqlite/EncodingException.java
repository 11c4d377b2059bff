/*
 * Replacement for the jsqlite binding: thrown when the shapefile's text cannot be read in the given encoding.
 */
package jsqlite;

public class EncodingException extends Exception {

    public EncodingException() {
        super("the shapefile's text cannot be read in the given encoding");
    }
}
