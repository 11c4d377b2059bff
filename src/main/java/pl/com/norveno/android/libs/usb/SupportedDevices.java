package pl.com.norveno.android.libs.usb;

/**
 * Receivers whose raw data RTKLIB reads.
 */
public enum SupportedDevices {
    Trimble,
    Ublox
}
