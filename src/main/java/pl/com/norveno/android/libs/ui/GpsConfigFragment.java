/*
 * Shows a screen where the user picks a GPS correction type from a drop-down list filled from a
 * string array. The stored type index picks the shown entry and whether the Bluetooth name
 * appears. Picking an entry stores its position as the new type and refreshes the name's
 * visibility. Subclasses can swap the layout, which must still contain both view ids.
 */
package pl.com.norveno.android.libs.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;

/**
 * GPS receiver settings: the kind of correction, and for a Bluetooth receiver its name. The
 * choice is kept in GpsProperties.
 */
public class GpsConfigFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String CORRECTION_TYPE_KEY = "gpsCorrectionType";
    public static final String BLUETOOTH_NAME_KEY = "gpsBluetoothName";
    /**
     * Types are positions in the gps_correction_types array, so this is its third entry.
     */
    public static final int CORRECTION_BLUETOOTH = 2;

    private DropDownInstantAutoComplete correctionCombo;
    private TextView bluetoothName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(getViewResource(), container, false);
        correctionCombo = v.findViewById(R.id.gps_correction_combo);
        bluetoothName = v.findViewById(R.id.gps_bluetooth_name);
        String[] types = getResources().getStringArray(R.array.gps_correction_types);
        correctionCombo.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, types));
        correctionCombo.setOnItemClickListener(this);
        // The stored index must lie within the array, or the lookup below throws; 0, the first
        // entry, is the default.
        int type = GpsProperties.getInstance().getIntPreference(CORRECTION_TYPE_KEY, 0);
        correctionCombo.setText(types[type]);
        updateUIForCorrectionOption(type, GpsProperties.getInstance().getStringPreference(BLUETOOTH_NAME_KEY, null));
        return v;
    }

    /**
     * A subclass's layout must define gps_correction_combo and gps_bluetooth_name, or the fields
     * stay null and setup fails.
     */
    protected int getViewResource() {
        return R.layout.fragment_gps_config;
    }

    /**
     * Shows the Bluetooth receiver's name only for the Bluetooth correction.
     */
    protected void updateUIForCorrectionOption(int type, String bluetoothName) {
        this.bluetoothName.setVisibility(type == CORRECTION_BLUETOOTH ? View.VISIBLE : View.GONE);
        // The name is set even while hidden, so it is already in place when the type changes to
        // Bluetooth; null leaves it empty.
        this.bluetoothName.setText(bluetoothName);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The list position is stored as is, so reordering the array changes what saved values
        // mean.
        GpsProperties.getInstance().putPreference(CORRECTION_TYPE_KEY, position);
        updateUIForCorrectionOption(position, GpsProperties.getInstance().getStringPreference(BLUETOOTH_NAME_KEY, null));
    }
}
