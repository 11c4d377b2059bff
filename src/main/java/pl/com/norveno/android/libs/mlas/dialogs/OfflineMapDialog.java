/*
 * Builds the offline-map dialog for an extent passed in its arguments. While
 * OfflineMapCreatorService is running, it offers only to stop that run. Otherwise it shows two
 * scale pickers and a GeoPackage check box in a view built in code. OK starts the service with the
 * extent extras, the ordered scale range and the check box state.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import pl.com.norveno.android.geo.MapReferenceSystem;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.mapview.MapViewSettings;
import pl.com.norveno.android.mapview.maptools.ExtentPickerTool;
import pl.com.norveno.android.services.OfflineMapCreatorService;

/**
 * For a picked extent (the extent picker's extras as arguments): the range of scales to download
 * and whether to save them as a GeoPackage, then starts the offline map. While one is being made
 * it offers to stop it instead.
 */
public class OfflineMapDialog extends DialogFragment {
    public static final String TAG = OfflineMapDialog.class.getSimpleName();

    /**
     * The extent picker's extras become the fragment's arguments and are later forwarded unchanged
     * to the service.
     */
    public static OfflineMapDialog newInstance(Bundle extentPicked) {
        OfflineMapDialog dialog = new OfflineMapDialog();
        dialog.setArguments(extentPicked);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only one offline map is made at a time, so this branch offers stopping instead of a new
        // run.
        if (OfflineMapCreatorService.isCurrentlyRunning()) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.offline_map_running)
                    .setPositiveButton(R.string.offline_map_stop, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            OfflineMapCreatorService.stopCreatingMap();
                        }
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create();
        }
        MapViewSettings settings = MapComponent.getInstance().getMapViewSettings();
        MapReferenceSystem system = settings.getMapReferenceSystem();
        // One label per scale index from 0 to getMaxScaleIndex, each written as "1:" followed by
        // the denominator, for example "1:5000".
        String[] scales = new String[system.getMaxScaleIndex() + 1];
        for (int i = 0; i < scales.length; i++) {
            scales[i] = "1:" + system.getScaleDenominator(i);
        }
        // The first scale shows the whole extent in one tile.
        MapExtent extent = getArguments().getParcelable(ExtentPickerTool.MAP_EXTENT_EXTRA);
        // For example, an extent 2000 wide and 1000 high with a tileSize of 256 passes 2000 / 256
        // to getScaleIndex.
        int first = system.getScaleIndex(Math.max(extent.getWidth(), extent.getHeight()) / settings.tileSize);
        final NumberPicker fromPicker = scalePicker(scales, first);
        // The default end scale is two indices after the first, limited to the last index. For
        // example, first 9 with a maximum of 10 gives 10.
        final NumberPicker toPicker = scalePicker(scales, Math.min(first + 2, system.getMaxScaleIndex()));
        final CheckBox saveAsGeopackage = new CheckBox(getActivity());
        saveAsGeopackage.setText(R.string.offline_map_save_gpkg);
        // Saving as a GeoPackage is checked by default.
        saveAsGeopackage.setChecked(true);
        TextView label = new TextView(getActivity());
        label.setText(R.string.offline_map_from_to);
        LinearLayout pickers = new LinearLayout(getActivity());
        // Both pickers get weight 1 and width 0, so they share the row equally.
        pickers.addView(fromPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        pickers.addView(toPicker, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(label);
        content.addView(pickers);
        content.addView(saveAsGeopackage);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.offline_map_title)
                .setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // min and max order the two indices, so picking the end scale above the
                        // start scale still gives INIT_SCALE_PARAM no greater than
                        // END_SCALE_PARAM.
                        getActivity().startService(new Intent(getActivity(), OfflineMapCreatorService.class)
                                .setAction(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION)
                                .putExtras(getArguments())
                                .putExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, Math.min(fromPicker.getValue(), toPicker.getValue()))
                                .putExtra(OfflineMapCreatorService.END_SCALE_PARAM, Math.max(fromPicker.getValue(), toPicker.getValue()))
                                .putExtra(OfflineMapCreatorService.GEOPACKAGE_PARAM, saveAsGeopackage.isChecked()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The picker's values are scale indices from 0 to scales.length - 1, shown with the scale
     * labels instead of the raw numbers.
     */
    private NumberPicker scalePicker(String[] scales, int index) {
        NumberPicker picker = new NumberPicker(getActivity());
        picker.setMinValue(0);
        picker.setMaxValue(scales.length - 1);
        picker.setDisplayedValues(scales);
        picker.setValue(index);
        return picker;
    }
}
