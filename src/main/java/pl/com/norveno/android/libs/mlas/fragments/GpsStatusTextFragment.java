/*
 * Shows the GPS state as one line of text. When the view is built, the line is a "searching" or an
 * "off" message. After that, each data change that the GPS component reports fills the last
 * packet's position and quality figures into a format string. The start and stop callbacks do
 * nothing, so only onDataChanged updates the text, and it depends on onCreateView having set the
 * TextView first.
 */
package pl.com.norveno.android.libs.mlas.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.Locale;

import pl.com.norveno.android.gps.GpsMapComponent;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;

/**
 * The current GPS position and its quality, as text. With the argument "gpsActive" false it only
 * tells that localization is off.
 */
public class GpsStatusTextFragment extends Fragment implements GpsMapComponent.GpsDataChangedListener {
    protected TextView text;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_gps_status_text, container, false);
        text = view.findViewById(R.id.gps_status_text);
        // Having no arguments counts as active, and so does a bundle without the key, because the
        // default is true.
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
        // Skips calls that come before onCreateView has set text.
        if (text == null) {
            return;
        }
        GpsPacketData data = gps.getLastGpsPacketData();
        if (!data.hasPosition()) {
            text.setText(R.string.gps_status_searching);
            return;
        }
        // Locale.ENGLISH keeps a dot as the decimal separator in the coordinates and figures,
        // whatever the device language is.
        text.setText(String.format(Locale.ENGLISH, getString(R.string.gps_status_text_format), data.latitude, data.longitude,
                data.altitude, fixName(data.fixQuality), data.satellites, data.hdop, data.pdop, data.hrms, data.vrms));
    }

    private String fixName(int quality) {
        String[] names = getResources().getStringArray(R.array.gps_fix_names);
        // A quality outside the names array, such as -1 or any value past the last name, is shown
        // as its plain number instead.
        return quality >= 0 && quality < names.length ? names[quality] : String.valueOf(quality);
    }
}
