/*
 * Replacement for the jsqlite binding: thrown when the raster's compression cannot be read.
 */
package jsqlite;

public class CompressionException extends Exception {

    public CompressionException() {
        super("the raster's compression cannot be read");
    }
}
