/*
 * Reads the current map's measurement layers through an OrmLite helper and lists their names as
 * checkboxes. On Remove it passes the data table names of the ticked layers to
 * MeasureMngTasksHelper.clearMeasurement. Two lists built side by side keep each name and its
 * table name at the same index, and a boolean array of the same length records the ticks. The
 * task's closing message is shown as a toast.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;

/**
 * Lets the user tick measurement layers of the current map and removes their records, with their
 * GPS readings and multimedia.
 */
public class RemoveMeasurementsDialog extends DialogFragment {
    public static final String TAG = RemoveMeasurementsDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<String> tables = new ArrayList<>();
        List<String> names = new ArrayList<>();
        // Each getHelper must be matched by releaseHelper, which the finally block does even when
        // the query throws.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), MetaDatabaseHelper.class);
        try {
            for (MapLayer layer : QueryHelper.getMeasurementMapLayers(helper)) {
                tables.add(((LayerVector) layer.getLayer().getData()).getDataTableName());
                names.add(layer.getName());
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            OpenHelperManager.releaseHelper();
        }
        // All boxes start unticked; the listener keeps this array in step with the user's clicks.
        final boolean[] checked = new boolean[tables.size()];
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_dialog_remove)
                .setMultiChoiceItems(names.toArray(new String[0]), checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        checked[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Collects table names in list order, e.g. ticks at 0 and 2 of three
                        // layers send the first and third tables.
                        List<String> chosen = new ArrayList<>();
                        for (int i = 0; i < checked.length; i++) {
                            if (checked[i]) {
                                chosen.add(tables.get(i));
                            }
                        }
                        // Taken once so the finish callback still has a context for its toast
                        // after the dialog is gone.
                        final AppCompatActivity activity = (AppCompatActivity) getActivity();
                        new MeasureMngTasksHelper(activity, new MeasureMngTaskFeedback() {
                            @Override
                            public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String msg, boolean ignoreXmlValidation) {
                                // The helper's message is shown whether the removal worked or not.
                                Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                            }

                            @Override
                            public void onTaskProgressChange(String status) {
                            }
                        }).clearMeasurement(chosen);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
