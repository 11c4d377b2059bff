package pl.com.norveno.android.libs.mlas.fragments;

import android.location.GnssStatus;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.service.InternalGpsReader;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The satellites: the rover's ("satelliteShowingMode" 0), each with its signal, or the count
 * the base station shares (mode 1).
 */
public class GpsStatusSatsFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener {
    private TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_status_text, container, false);
        text = view.findViewById(R.id.gps_status_text);
        boolean active = getArguments() == null || getArguments().getBoolean("gpsActive", true);
        text.setText(active ? R.string.gps_status_searching : R.string.gps_status_off);
        return view;
    }

    @Override
    public void onStartUpdatingGps() {
    }

    @Override
    public void onStopUpdatingGps() {
    }

    @Override
    public void onDataChanged(GpsMapComponent gps) {
        if (text == null) {
            return;
        }
        boolean base = getArguments() != null && getArguments().getInt("satelliteShowingMode", 0) == 1;
        if (!base && gps.getReader() instanceof InternalGpsReader && ((InternalGpsReader) gps.getReader()).getLastStatus() != null) {
            GnssStatus status = ((InternalGpsReader) gps.getReader()).getLastStatus();
            StringBuilder lines = new StringBuilder();
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                lines.append(String.format(Locale.ENGLISH, getString(R.string.gps_status_satellite_format), status.getSvid(i),
                        status.getCn0DbHz(i), status.usedInFix(i) ? "*" : "")).append('\n');
            }
            text.setText(lines.toString().trim());
        } else {
            text.setText(String.format(Locale.ENGLISH, getString(R.string.gps_status_satellites_used), gps.getLastGpsPacketData().satellites));
        }
    }
}
