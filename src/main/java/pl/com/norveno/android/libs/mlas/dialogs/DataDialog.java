/*
 * An abstract dialog that builds a list of data-management options from four visibility hooks
 * implemented by subclasses. Each option shown adds one label and one Runnable, and a click runs
 * the Runnable at the clicked index. Import, removal and the project import are done by
 * subclasses. Export is done here: it reads the measurement table names and passes them to
 * MeasureMngTasksHelper, which reports the outcome as a toast.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The data management options (import, export and removal of measurements, the SILP data order
 * and the import of the package last downloaded) that the subclass shows; the export zips every
 * measurement layer of the current map.
 */
public abstract class DataDialog extends DialogFragment {
    /**
     * Fragment tag under which the dialog can be shown and found.
     */
    public static final String TAG = "dataDialog";

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // labels and actions are filled together, so the list row at index i always runs
        // actions.get(i). If every option is hidden, the dialog shows only the Close button.
        final List<Runnable> actions = new ArrayList<>();
        List<String> labels = new ArrayList<>();
        // The options appear in this order: import, export, remove, SILP configuration, then the
        // SILP package import.
        if (isImportOptionVisible()) {
            labels.add(getString(R.string.data_dialog_import));
            actions.add(this::showImportDataDialog);
        }
        if (isExportOptionVisible()) {
            labels.add(getString(R.string.data_dialog_export));
            actions.add(this::showExportDataDialog);
        }
        if (isRemoveMeasurementsVisible()) {
            labels.add(getString(R.string.data_dialog_remove));
            actions.add(this::showRemoveMeasurementsDialog);
        }
        if (isSilpConfigVisible()) {
            labels.add(getString(R.string.data_dialog_silp));
            actions.add(new Runnable() {
                @Override
                public void run() {
                    new SilpConfigDialog().show(getActivity().getSupportFragmentManager(), SilpConfigDialog.TAG);
                }
            });
            // The SILP package entry is added only when the SILP option is visible and the stored
            // path names an existing file. A null path, or a path whose file is gone, leaves the
            // entry out.
            final String silpPackage = AppProperties.getInstance().getSilpLastImportedProject();
            if (silpPackage != null && new File(silpPackage).isFile()) {
                labels.add(getString(R.string.data_dialog_silp_import));
                actions.add(new Runnable() {
                    @Override
                    public void run() {
                        // The update flag is read when the row is clicked, not when the list is
                        // built.
                        showImportDialogWithProject(silpPackage, AppProperties.getInstance().getSilpLastImportedProjectIsUpdate());
                    }
                });
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_dialog_title)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the clicked row in labels, so it selects the
                        // matching action.
                        actions.get(which).run();
                    }
                })
                .setNegativeButton(R.string.close, null)
                .create();
    }

    /**
     * Subclasses decide which options are visible; these four hooks are called once, each time the
     * dialog is created.
     */
    protected abstract boolean isImportOptionVisible();

    protected abstract boolean isExportOptionVisible();

    protected abstract boolean isSilpConfigVisible();

    protected abstract boolean isRemoveMeasurementsVisible();

    protected abstract void showRemoveMeasurementsDialog();

    protected abstract void showImportDataDialog();

    /**
     * fileName is the stored path of the last imported SILP package; onlyUpdate is the flag stored
     * alongside it.
     */
    protected abstract void showImportDialogWithProject(String fileName, boolean onlyUpdate);

    /**
     * Exports the measurement layers of the current map to a zip and tells where it is.
     */
    protected void showExportDataDialog() {
        // The host must be an AppCompatActivity, or this cast throws.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        List<String> tables;
        try {
            // If the table names cannot be read, a toast reports the failure and no export is
            // started.
            tables = MeasureMngTasksHelper.getMeasurementTables(activity);
        } catch (SQLException e) {
            Toast.makeText(activity, R.string.data_dialog_export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        new MeasureMngTasksHelper(activity, new MeasureMngTaskFeedback() {
            @Override
            public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String msg, boolean ignoreXmlValidation) {
                // On success, msg is inserted into the success text. On failure, msg is shown as
                // it is.
                Toast.makeText(activity, result ? activity.getString(R.string.data_dialog_export_success, msg) : msg,
                        Toast.LENGTH_LONG).show();
            }

            // Progress updates are ignored; only the final result is reported.
            @Override
            public void onTaskProgressChange(String status) {
            }
        }).exportMeasurement(tables.toArray(new String[0]), false, true, null);
    }
}
