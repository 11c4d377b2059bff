/*
 * Replacement for the jsqlite binding: thrown when the shapefile is missing or cannot be read.
 */
package jsqlite;

public class InvalidShapeException extends Exception {

    public InvalidShapeException() {
        this("the shapefile is missing or cannot be read");
    }

    protected InvalidShapeException(String message) {
        super(message);
    }
}
