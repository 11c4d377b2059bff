package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.LayerDTO;

/**
 * Exports measurement layers, each with the objects of its own date range, to a zipped package.
 * On success the result carries the zip's path.
 */
public class MeasureMngExportTaskWithDatesByLayer extends AsyncTask<LayerDTO, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;

    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private final File multimediaDir;
    private final boolean keepPackageFolder;
    private final String encoding;

    /**
     * @param multimediaDir the folder of the multimedia to take along, or null for none
     * @param openInGis not used by this export
     * @param keepPackageFolder whether the package's folder stays beside its zip
     */
    public MeasureMngExportTaskWithDatesByLayer(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, File multimediaDir,
                                                boolean openInGis, boolean keepPackageFolder, String encoding) {
        this.multimediaDir = multimediaDir;
        this.keepPackageFolder = keepPackageFolder;
        this.encoding = encoding;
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
    protected MeasureMngTaskResult doInBackground(LayerDTO... layers) {
        MeasurementPackageWriter writer = new MeasurementPackageWriter(activity, multimediaDir, encoding);
        try {
            for (LayerDTO layer : layers) {
                publishProgress(activity.getString(R.string.data_dialog_export_progress, layer.layerName));
                writer.exportTable(layer.layerFile, layer.syncFrom, layer.syncTo);
            }
            return new MeasureMngTaskResult(true, writer.finish(true, keepPackageFolder).getAbsolutePath());
        } catch (jsqlite.Exception | SQLException | IOException e) {
            e.printStackTrace();
            writer.discard();
            return new MeasureMngTaskResult(false, activity.getString(R.string.data_dialog_export_failed));
        } finally {
            writer.close();
        }
    }

    /**
     * Called with the zip's path when the export went through.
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
