/*
 * Carries the work shared by the measurement exports as an AsyncTask over items of type T.
 * Subclasses only map each item through describe to a table, a display name and a date range.
 * doInBackground feeds every item to one MeasurementPackageWriter, reporting progress by display
 * name, and on success returns the package's absolute path in resultMsg. onPostExecute passes that
 * path to onSuccessAction, unlocks the orientation locked in onPreExecute and reports EXPORT_TASK
 * to the listener.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * The work of the measurement exports: each item given names a table, its name shown and the date
 * range of its objects, and the package is written by MeasurementPackageWriter. On success the
 * result carries the package's path.
 */
abstract class MeasurementExportTaskBase<T> extends AsyncTask<T, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    /**
     * These are replaced through updateContext, so a new activity can take over a task that is
     * still running.
     */
    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private final File multimediaDir;
    private final String encoding;
    private final boolean zip;
    private final boolean keepPackageFolder;

    MeasurementExportTaskBase(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, File multimediaDir,
                              String encoding, boolean zip, boolean keepPackageFolder) {
        this.multimediaDir = multimediaDir;
        this.encoding = encoding;
        this.zip = zip;
        this.keepPackageFolder = keepPackageFolder;
        updateContext(activity, measureMngFeedback);
    }

    /**
     * The table, the name shown and the date range (from, to; null when open) of the item.
     */
    protected abstract String[] describe(T item);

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

    @SafeVarargs
    @Override
    protected final MeasureMngTaskResult doInBackground(T... items) {
        // With no items, no writer is created and the failure carries data_dialog_export_nothing.
        if (items.length == 0) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.data_dialog_export_nothing));
        }
        MeasurementPackageWriter writer = new MeasurementPackageWriter(activity, multimediaDir, encoding);
        try {
            for (T item : items) {
                // The array is indexed as 0 table, 1 display name, 2 date from, 3 date to. A plain
                // table export, for example, gives {t, t, from, to}.
                String[] table = describe(item);
                publishProgress(activity.getString(R.string.data_dialog_export_progress, table[1]));
                writer.exportTable(table[0], table[2], table[3]);
            }
            // On success resultMsg holds the package's absolute path instead of a message, and
            // onSuccessAction depends on this.
            return new MeasureMngTaskResult(true, writer.finish(zip, keepPackageFolder).getAbsolutePath());
        } catch (jsqlite.Exception | SQLException | IOException e) {
            e.printStackTrace();
            // A failure discards the partly written package before finally closes the writer, and
            // the result carries only the generic export failure message.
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
            // The hook runs only on success, and before the listener is told that the task
            // finished.
            onSuccessAction(result.resultMsg);
        }
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        this.measureMngFeedback.onTaskFinish(MeasureMngTaskTag.EXPORT_TASK, result.success, result.resultMsg, false);
        super.onPostExecute(result);
    }
}
