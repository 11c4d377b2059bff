/*
 * Deletes the stored data of the given measurement tables on a background thread while the screen
 * orientation is locked. For each table, doInBackground removes its multimedia through a lazily
 * obtained meta helper and clears the matching "_meta" table, publishing percentage progress, then
 * clears all the tables at once. onPostExecute reports to the feedback, releases the helper and
 * unlocks orientation, and updateContext lets a recreated activity reattach to a running task.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.sql.SQLException;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngRemoveTask extends AsyncTask<List<String>, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.CLEAR_LAYER_TASK;

    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private MetaDatabaseHelper helper;
    private File multimediaDir;

    public MeasureMngRemoveTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        // Dropping the reference makes the next getMetaHelper call fetch a helper for the newly
        // attached activity; it is not released here.
        this.helper = null;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {
        this.multimediaDir = new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir));
        // Paired with the unlock in onPostExecute, so orientation stays fixed for the whole
        // removal.
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(List<String>... lists) {
        List<String> tables = lists[0];
        publishProgress(activity.getString(R.string.data_dialog_remove_in_progress));
        for(int i = 0; i < tables.size(); i++){
            try {
                // The percentage is taken before table i is processed, so with 4 tables it reports
                // 0, 25, 50 and 75; an empty list skips the loop and never divides by zero.
                publishProgress(String.format(Locale.ENGLISH
                        , activity.getString(R.string.data_dialog_remove_multimedia_in_progress)
                        , i * 100 / tables.size()
                ));
                MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), getMetaHelper(), tables.get(i));
                AMLDatabase.getInstance().removeTableItems(Collections.singletonList(tables.get(i) + "_meta"));
            } catch (SQLException e) {
                // A failure on one table is only printed; the loop moves on to the next table and
                // the task still ends with the success result.
                e.printStackTrace();
            }
        }

        AMLDatabase.getInstance().removeTableItems(tables);
        return new MeasureMngTaskResult(true, activity.getString(R.string.data_dialog_remove_success));
    }

    /**
     * Gets the helper from OpenHelperManager on first use and caches it; the null check in
     * clearHelper keeps the release to one per fetched helper.
     */
    private MetaDatabaseHelper getMetaHelper(){
        if(helper == null)
            this.helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        return helper;
    }

    private void clearHelper(){
        if(helper != null) {
            OpenHelperManager.releaseHelper();
            helper = null;
        }
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // The feedback is told before the helper is released, and removal always passes false for
        // ignoreXmlValidation.
        this.measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg, false);
        clearHelper();
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        super.onPostExecute(result);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        this.measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }
}
