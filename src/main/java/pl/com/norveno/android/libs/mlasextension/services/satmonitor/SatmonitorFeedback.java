package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

/**
 * What a SatMonitor sync reports to its screen.
 */
public interface SatmonitorFeedback {
    void onSyncProgressUpdate(String message);

    void onSyncFinished(SatmonitorSyncResult result, String additionalMessage);
}
