/*
 * Three constant states, declared in this order, with no fields or behaviour.
 */
package pl.com.norveno.android.libs.rtk;

public enum GpsReadingStatus {
    READING,
    NOT_READING,
    INTERRUPTED
}
