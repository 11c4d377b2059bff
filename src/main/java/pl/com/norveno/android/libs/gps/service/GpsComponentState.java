package pl.com.norveno.android.libs.gps.service;

/**
 * What a GPS source reports: not looking, looking for satellites, or a fix of a given kind.
 */
public enum GpsComponentState {
    STATE_NONE,
    STATE_NOT_SEARCHING,
    STATE_SEARCHING,
    STATE_GPS,
    STATE_DGPS,
    STATE_RTK_FLOAT,
    STATE_RTK_FIX
}
