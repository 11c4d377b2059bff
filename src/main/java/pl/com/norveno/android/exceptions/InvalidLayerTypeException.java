package pl.com.norveno.android.exceptions;

/**
 * A layer of another type than the screen handles.
 */
public class InvalidLayerTypeException extends Exception {
    private final String type;

    public InvalidLayerTypeException(String type) {
        super("Invalid layer type: " + type);
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
