package pl.com.norveno.android.exceptions;

/**
 * An extent that the map cannot show: empty, inverted or not a number.
 */
public class InvalidExtentException extends Exception {

    public InvalidExtentException(String message) {
        super(message);
    }
}
