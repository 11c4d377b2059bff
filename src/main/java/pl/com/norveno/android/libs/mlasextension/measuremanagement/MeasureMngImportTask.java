/*
 * Syncs survey shapefiles into the project's measurement layers as an AsyncTask. The constructor
 * fixes two flags and hands the activity and the listener to updateContext; a later activity can
 * call that again to take the running task over. onPreExecute locks the screen orientation, and
 * onPostExecute unlocks it. doInBackground hands the importer the shapefiles, the existing
 * measurement tables, the project EPSG and the multimedia folder, and turns the outcome or any
 * failure into a MeasureMngTaskResult. Importer messages travel through publishProgress to the
 * listener. At the end the source may be deleted, and the listener gets the IMPORT_TASK tag.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import jsqlite.EncodingException;
import jsqlite.InvalidShapeException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.ShpFileFilter;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveyImporter;
import pl.com.norveno.android.libs.mapdata.dataimport.SurveySyncResult;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Syncs the survey shapefiles of a folder, or one shapefile, into the project's measurement
 * layers, with their GPS readings and multimedia.
 */
public class MeasureMngImportTask extends AsyncTask<File, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    /**
     * Identifies this task to the listener's onTaskFinish, so one listener can tell the different
     * tasks apart.
     */
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.IMPORT_TASK;
    /**
     * Handed to the importer together with the existing layer names.
     */
    private static final String NEW_LAYER_NAME_SUFFIX = "_import";

    /**
     * These are not final because updateContext replaces them. Every callback reads whichever
     * activity and listener were set last.
     */
    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private final boolean removeAfterImport;
    private final boolean ignoreXmlValidation;

    public MeasureMngImportTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterImport, boolean ignoreXmlValidation) {
        this.removeAfterImport = removeAfterImport;
        this.ignoreXmlValidation = ignoreXmlValidation;
        // The constructor goes through updateContext, so the first context and any later one are
        // set the same way.
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {
        // The lock is paired with the unlock in onPostExecute.
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(File... files) {
        // execute must be given at least one file, and only the first is read. A folder is reduced
        // to its entries that pass ShpFileFilter; any other file is passed on as the single input,
        // whatever its extension.
        File source = files[0];
        File[] shpFiles = source.isDirectory() ? source.listFiles(new ShpFileFilter()) : new File[]{source};
        // Each run takes the ORMLite helper and releases it in finally, so every getHelper has a
        // matching releaseHelper, even on failure.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            // The current measurement table names are passed to the importer, which syncs the
            // shapefiles against those layers.
            List<String> layerNames = MeasureMngTasksHelper.getMeasurementTables(activity);
            SurveyImporter importer = new SurveyImporter(activity, AMLDatabase.getInstance(), new SurveyImporter.SurveyImporterFeedback() {
                @Override
                public void onImportProgress(String message) {
                    // This runs on the background thread. AsyncTask delivers each message to
                    // onProgressUpdate on the UI thread, which forwards it to the listener.
                    publishProgress(message);
                }
            });
            // XML validation is on unless the user chose to ignore it, hence the negation.
            // Multimedia goes to the multimedia_dir folder under the project's base path.
            SurveySyncResult result = importer.syncSurveyFeatures(activity, helper, layerNames, shpFiles,
                    AppProperties.getInstance().getProjectEpsg(), NEW_LAYER_NAME_SUFFIX,
                    new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir)),
                    !ignoreXmlValidation);
            // The importer's own message takes precedence. For example, a successful sync with a
            // null message reports import_data_success, and a failed one reports
            // import_data_failed.
            String message = result.getMessage() != null ? result.getMessage()
                    : activity.getString(result.isSuccess() ? R.string.import_data_success : R.string.import_data_failed);
            // The source is carried in the result so that onPostExecute can delete it afterwards.
            return new MeasureMngTaskResult(result.isSuccess(), message, source);
        } catch (EncodingException e) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.add_vector_file_encoding_error), source);
        } catch (InvalidShapeException e) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.add_vector_file_shape_error), source);
        } catch (jsqlite.Exception | SQLException e) {
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_failed), source);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        this.measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // The source, a folder or a single file, is deleted only when removal was asked for and it
        // lies in the app's cache, so files picked from elsewhere are kept.
        if (removeAfterImport && FileHelper.isThisFileInCache(activity, result.inFile)) {
            FileHelper.justDeleteItProperly(result.inFile);
        }
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        // ignoreXmlValidation is passed back so the listener knows in which mode the import ran.
        this.measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg, ignoreXmlValidation);
        super.onPostExecute(result);
    }
}
