/*
 * Routes one chosen file to one of three importers and reports each step and outcome in the single
 * status text. onCreate either takes a path passed in by the caller or adds a file picker, and
 * both end in onFilePicked. Rasters and DXF drawings go to VectorAndRasterImporterService, whose
 * broadcasts come back through importReceiver while the activity is started. SILP packages run in
 * SilpImportTask, and anything else must pass the sync-package check before MeasureMngTasksHelper
 * handles it, reporting through onTaskProgressChange and onTaskFinish. Each successful path sets
 * RESULT_OK so the caller can tell that data changed.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Locale;

import jsqlite.VectorDatabase;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.silp.SilpPackageImporter;
import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

/**
 * Imports a measurement package (a zip, a folder or one shapefile) into the measurement layers of
 * the current map, a SILP package into the forest data ("onlyUpdate" for an update), or a GeoTIFF,
 * a folder of GeoTIFFs or a DXF drawing as layers of the map (VectorAndRasterImporterService), the
 * extra "selectedFile" or one the user picks, and shows how it went.
 */
public class ExtendedImportDataActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements NewFilePickerDialog.NewOnFilePickedListener, MeasureMngTaskFeedback {

    /**
     * Drives the measurement-package sync; this activity is both its context and its feedback
     * target, so it reports back through onTaskProgressChange and onTaskFinish.
     */
    private MeasureMngTasksHelper tasksHelper;
    /**
     * The one line of feedback: every route, including the background task and the broadcast
     * answers, writes its progress and outcome here.
     */
    private TextView status;

    /**
     * The importer's answer about a raster or a drawing.
     */
    private final BroadcastReceiver importReceiver = new BroadcastReceiver() {
        // The action is checked before the success flag, so a table-exists answer shows its own
        // text whatever extras it carries. For any other answer a missing success flag counts as
        // failure, and the service's error text, when present, is shown instead of the generic
        // failure string.
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY);
            // a raster's table, or one of a folder's, exists already
            if (VectorAndRasterImporterService.TABLE_EXISTS.equals(intent.getAction())
                    || VectorAndRasterImporterService.TABLE_NAME_EXISTS.equals(intent.getAction())) {
                status.setText(R.string.layer_editor_table_exists);
            } else if (intent.getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false)) {
                status.setText(R.string.import_layer_added);
                ExtendedImportDataActivity.this.setResult(RESULT_OK);
            } else {
                status.setText(message != null ? message : getString(R.string.import_layer_failed));
            }
        }
    };

    /**
     * Views and the helper are set up on every creation, but an import is started only on first
     * creation. On recreation the fragment manager restores a picker that was added before, and
     * re-reading the extra would import the same file a second time.
     */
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
        // A path passed by the caller skips the picker and takes the same route as a picked file.
        String selectedFile = getIntent().getStringExtra("selectedFile");
        if (selectedFile != null) {
            onFilePicked(new File(selectedFile));
        } else {
            NewFilePickerDialog picker = new NewFilePickerDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(NewFilePickerDialog.PICKER_TYPE, NewFilePickerDialog.PICKER_TYPE_GET_FROM_FOLDER);
            // Only zip, shp, tif and dxf files are offered; tif and dxf go to the importer
            // service, while the others go to the SILP or sync route.
            arguments.putStringArray(NewFilePickerDialog.FILTER_EXTENSION, new String[]{"zip", "shp", "tif", "dxf"});
            picker.setArguments(arguments);
            getSupportFragmentManager().beginTransaction().add(picker, NewFilePickerDialog.FILE_PICKER_DIALOG_FRAGMENT).commit();
        }
    }

    /**
     * The receiver is live only between onStart and onStop, so an answer broadcast while the
     * activity is stopped is not shown. It listens for the finish event and the two table-exists
     * events that importReceiver tells apart.
     */
    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter answers = new IntentFilter(VectorAndRasterImporterService.IMPORT_FINISHED);
        answers.addAction(VectorAndRasterImporterService.TABLE_EXISTS);
        answers.addAction(VectorAndRasterImporterService.TABLE_NAME_EXISTS);
        LocalBroadcastManager.getInstance(this).registerReceiver(importReceiver, answers);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(importReceiver);
        super.onStop();
    }

    /**
     * The importer's layer type for a GeoTIFF, a folder holding GeoTIFFs or a DXF drawing; null
     * for any other file.
     */
    private static String layerType(File file) {
        // The name is lower-cased with a fixed locale so the suffix test does not depend on the
        // device language; for example PLAN.DXF matches .dxf.
        String name = file.getName().toLowerCase(Locale.ENGLISH);
        // A folder counts as a group of rasters only if at least one direct child ends in .tif.
        // list returns null for an unreadable folder, which, like a folder without any .tif, gives
        // null.
        if (file.isDirectory()) {
            String[] rasters = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String child) {
                    return child.toLowerCase(Locale.ENGLISH).endsWith(".tif");
                }
            });
            return rasters != null && rasters.length > 0 ? VectorAndRasterImporterService.LAYER_TYPE_GROUP_OF_RASTERS : null;
        }
        // Only the .tif suffix is recognised, not .tiff. For example plan.dxf gives LAYER_TYPE_DXF
        // and data.zip gives null, which sends it on to the next checks.
        return name.endsWith(".tif") ? VectorAndRasterImporterService.LAYER_TYPE_RASTER
                : name.endsWith(".dxf") ? VectorAndRasterImporterService.LAYER_TYPE_DXF : null;
    }

    /**
     * The checks run in a fixed order: raster or DXF first, then the SILP test, then the
     * sync-package test. A file that matches an earlier route never reaches a later one.
     */
    @Override
    public void onFilePicked(File pickedFile) {
        String layerType = layerType(pickedFile);
        if (layerType != null) {
            // The file name without its extension becomes the layer name and, normalized, the
            // table name; the project's EPSG code is passed along with them.
            String name = FileHelper.getFileWithoutExtension(pickedFile.getName());
            status.setText(getString(R.string.importing_vector_file_progress, name));
            startService(new Intent(this, VectorAndRasterImporterService.class)
                    .putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, layerType)
                    .putExtra(VectorAndRasterImporterService.FILENAME_KEY, pickedFile.getAbsolutePath())
                    .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, VectorDatabase.getNormalizedTableName(name))
                    .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, name)
                    .putExtra(VectorAndRasterImporterService.EPSG_KEY, AppProperties.getInstance().getProjectEpsg()));
            // The service answers asynchronously through importReceiver, so the status keeps the
            // progress text until then.
            return;
        }
        if (SilpPackageImporter.isSilpPackage(pickedFile)) {
            status.setText(R.string.import_data_in_progress);
            // onlyUpdate comes from the launching intent and defaults to false when absent.
            new SilpImportTask(this, getIntent().getBooleanExtra("onlyUpdate", false)).execute(pickedFile);
            return;
        }
        try {
            // The package is checked against the map's current measurement layers. A SQLException
            // while reading those layers is shown as a failed import rather than as an invalid
            // package.
            if (!MeasureMngTasksHelper.isValidSyncPackage(pickedFile, QueryHelper.getMeasurementMapLayers(getHelper()))) {
                status.setText(R.string.import_data_invalid_package);
                return;
            }
        } catch (SQLException e) {
            status.setText(R.string.import_data_failed);
            return;
        }
        status.setText(R.string.import_data_in_progress);
        // Called here with both flags false. After a successful unzip step, onTaskFinish calls it
        // again with the path from msg, true as the second argument, and the validation flag that
        // the helper passed back.
        tasksHelper.syncMeasurement(pickedFile, false, false);
    }

    /**
     * Closing the picker without a file closes the activity, since no import was started.
     */
    @Override
    public void onFilePickerCancel() {
        finish();
    }

    /**
     * For a successful unzip, msg carries the unzipped path and the status is left as it is while
     * the sync continues. Every other finish, including a failed unzip, shows msg as the outcome,
     * and only a true result sets RESULT_OK.
     */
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
        /**
         * The activity whose helper, status view and result the task uses from both the background
         * and the UI thread.
         */
        private final ExtendedImportDataActivity activity;
        private final boolean onlyUpdate;

        SilpImportTask(ExtendedImportDataActivity activity, boolean onlyUpdate) {
            this.activity = activity;
            this.onlyUpdate = onlyUpdate;
        }

        @Override
        protected Boolean doInBackground(File... files) {
            try {
                // Runs on a background thread and imports only files[0]. Progress messages from
                // the import context are handed to the UI thread through publishProgress.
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
            // Reuses the activity's progress callback, so SILP and sync progress appear in the
            // same status line.
            activity.onTaskProgressChange(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // Runs on the UI thread; the final message replaces the last progress text.
            activity.status.setText(success ? R.string.silp_import_finished : R.string.silp_import_failed);
            if (success) {
                activity.setResult(RESULT_OK);
            }
        }
    }
}
