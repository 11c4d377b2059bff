package pl.com.norveno.android.libs.mlasextension.activities;

import android.os.Bundle;
import android.widget.TextView;

import java.io.File;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;

/**
 * Imports a measurement package (a zip, a folder or one shapefile, the extra "selectedFile" or
 * one the user picks) into the measurement layers of the current map, and shows how it went.
 */
public class ExtendedImportDataActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements NewFilePickerDialog.NewOnFilePickedListener, MeasureMngTaskFeedback {

    private MeasureMngTasksHelper tasksHelper;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_import_data);
        setTitle(R.string.data_dialog_import);
        status = findViewById(R.id.import_data_status);
        tasksHelper = new MeasureMngTasksHelper(this, this);
        if (savedInstanceState != null) {
            return;
        }
        String selectedFile = getIntent().getStringExtra("selectedFile");
        if (selectedFile != null) {
            onFilePicked(new File(selectedFile));
        } else {
            NewFilePickerDialog picker = new NewFilePickerDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(NewFilePickerDialog.PICKER_TYPE, NewFilePickerDialog.PICKER_TYPE_GET_FROM_FOLDER);
            arguments.putStringArray(NewFilePickerDialog.FILTER_EXTENSION, new String[]{"zip", "shp"});
            picker.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(picker, NewFilePickerDialog.FILE_PICKER_DIALOG_FRAGMENT).commit();
        }
    }

    @Override
    public void onFilePicked(File pickedFile) {
        try {
            if (!MeasureMngTasksHelper.isValidSyncPackage(pickedFile, QueryHelper.getMeasurementMapLayers(getHelper()))) {
                status.setText(R.string.import_data_invalid_package);
                return;
            }
        } catch (SQLException e) {
            status.setText(R.string.import_data_failed);
            return;
        }
        status.setText(R.string.import_data_in_progress);
        tasksHelper.syncMeasurement(pickedFile, false, false);
    }

    @Override
    public void onFilePickerCancel() {
        finish();
    }

    @Override
    public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String msg, boolean ignoreXmlValidation) {
        if (MeasureMngTaskTag.UNZIP_TASK.equals(taskTag) && result) {
            tasksHelper.syncMeasurement(new File(msg), true, ignoreXmlValidation);
            return;
        }
        status.setText(msg);
        if (result) {
            setResult(RESULT_OK);
        }
    }

    @Override
    public void onTaskProgressChange(String progress) {
        status.setText(progress);
    }
}
