/*
 * Updates the inherited text view each time the GPS data changes. In rover mode with an internal
 * reader that has a GnssStatus, it writes one formatted line per satellite. In every other case it
 * writes the satellite count from the last GPS packet.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.location.GnssStatus;

import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.service.InternalGpsReader;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The satellites: the rover's ("satelliteShowingMode" 0), each with its signal, or the count
 * the base station shares (mode 1).
 */
public class GpsStatusSatsFragment extends GpsStatusTextFragment {

    @Override
    public void onDataChanged(GpsMapComponent gps) {
        // The view may not exist yet when data arrives; in that case the update is skipped.
        if (text == null) {
            return;
        }
        // Missing arguments, or a missing key, mean mode 0.
        boolean base = getArguments() != null && getArguments().getInt("satelliteShowingMode", 0) == 1;
        // Even in mode 0, the count branch is used when the reader is not an InternalGpsReader or
        // has no status yet.
        if (!base && gps.getReader() instanceof InternalGpsReader && ((InternalGpsReader) gps.getReader()).getLastStatus() != null) {
            GnssStatus status = ((InternalGpsReader) gps.getReader()).getLastStatus();
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                // Each line holds the satellite id, its C/N0 in dB-Hz, and "*" when the satellite
                // is used in the fix. Locale.ENGLISH keeps a dot as the decimal separator.
                lines.append(String.format(Locale.ENGLISH, getString(R.string.gps_status_satellite_format), status.getSvid(i),
                        status.getCn0DbHz(i), status.usedInFix(i) ? "*" : "")).append('\n');
            }
            // trim removes the trailing newline added after the last satellite.
            text.setText(lines.toString().trim());
        } else {
            text.setText(String.format(Locale.ENGLISH, getString(R.string.gps_status_satellites_used), gps.getLastGpsPacketData().satellites));
        }
    }
}
