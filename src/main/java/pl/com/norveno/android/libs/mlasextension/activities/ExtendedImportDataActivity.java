package pl.com.norveno.android.libs.mlasextension.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.silp.SilpPackageImporter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;

/**
 * Imports a measurement package (a zip, a folder or one shapefile) into the measurement layers of
 * the current map, or a SILP package into the forest data ("onlyUpdate" for an update), the extra
 * "selectedFile" or one the user picks, and shows how it went.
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
        if (SilpPackageImporter.isSilpPackage(pickedFile)) {
            status.setText(R.string.import_data_in_progress);
            new SilpImportTask(this, getIntent().getBooleanExtra("onlyUpdate", false)).execute(pickedFile);
            return;
        }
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

    /**
     * Imports a SILP package into the AML database and shows how it went.
     */
    private static class SilpImportTask extends AsyncTask<File, String, Boolean> {
        private final ExtendedImportDataActivity activity;
        private final boolean onlyUpdate;

        SilpImportTask(ExtendedImportDataActivity activity, boolean onlyUpdate) {
            this.activity = activity;
            this.onlyUpdate = onlyUpdate;
        }

        @Override
        protected Boolean doInBackground(File... files) {
            try {
                new SilpPackageImporter().importPackage(activity, AMLDatabase.getInstance(), activity.getHelper(), files[0], onlyUpdate,
                        new AMLDatabaseImportContext(activity, new AMLDatabaseImportContext.ProgressListener() {
                            @Override
                            public void onProgress(String message) {
                                publishProgress(message);
                            }
                        }));
                return true;
            } catch (IOException | XmlPullParserException | jsqlite.Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onProgressUpdate(String... values) {
            activity.onTaskProgressChange(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            activity.status.setText(success ? R.string.silp_import_finished : R.string.silp_import_failed);
            if (success) {
                activity.setResult(RESULT_OK);
            }
        }
    }
}
