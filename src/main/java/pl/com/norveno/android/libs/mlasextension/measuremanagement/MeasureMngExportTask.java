package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Exports measurement tables as a package that the measurement import reads back (see
 * MeasurementPackageWriter); zipped if asked. On success the result carries the package's path.
 */
public class MeasureMngExportTask extends AsyncTask<String, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;

    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private final File multimediaDir;
    private final boolean createZipFile;
    private final ExportFilterParameters params;

    /**
     * @param openInGis not used by this export
     */
    public MeasureMngExportTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, File multimediaDir,
                                boolean openInGis, boolean createZipFile, ExportFilterParameters params) {
        this.multimediaDir = multimediaDir;
        this.createZipFile = createZipFile;
        this.params = params;
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(String... tables) {
        if (tables.length == 0) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.data_dialog_export_nothing));
        }
        MeasurementPackageWriter writer = new MeasurementPackageWriter(activity, multimediaDir,
                AppProperties.getInstance().getMeasurementCharset());
        try {
            for (String table : tables) {
                publishProgress(activity.getString(R.string.data_dialog_export_progress, table));
                writer.exportTable(table, params == null ? null : params.getDateFrom(), params == null ? null : params.getDateTo());
            }
            return new MeasureMngTaskResult(true, writer.finish(createZipFile, false).getAbsolutePath());
        } catch (jsqlite.Exception | SQLException | IOException e) {
            e.printStackTrace();
            writer.discard();
            return new MeasureMngTaskResult(false, activity.getString(R.string.data_dialog_export_failed));
        } finally {
            writer.close();
        }
    }

    /**
     * Called with the package's path when the export went through.
     */
    protected void onSuccessAction(String exportedFilePath) {
    }

    @Override
    protected void onProgressUpdate(String... values) {
        this.measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        if (result.success) {
            onSuccessAction(result.resultMsg);
        }
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        this.measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg, false);
        super.onPostExecute(result);
    }
}
