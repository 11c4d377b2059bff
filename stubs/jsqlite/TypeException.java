/*
 * Replacement for the jsqlite binding: thrown when the file is not a raster of a supported type.
 */
package jsqlite;

public class TypeException extends Exception {

    public TypeException() {
        super("the file is not a raster of a supported type");
    }
}
