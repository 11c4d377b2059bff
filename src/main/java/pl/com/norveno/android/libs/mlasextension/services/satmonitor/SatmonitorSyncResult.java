package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

/**
 * How a SatMonitor sync ended.
 */
public enum SatmonitorSyncResult {
    SUCCESS,
    FAIL
}
