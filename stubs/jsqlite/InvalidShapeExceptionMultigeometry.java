/*
 * Replacement for the jsqlite binding: thrown when a layer holds objects made of several geometries.
 */
package jsqlite;

public class InvalidShapeExceptionMultigeometry extends InvalidShapeException {

    public InvalidShapeExceptionMultigeometry() {
        super("a layer holds objects made of several geometries");
    }
}
