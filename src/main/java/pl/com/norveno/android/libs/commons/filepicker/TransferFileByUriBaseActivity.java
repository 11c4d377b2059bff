/*
 * Base screen that runs a SaveFileTask to copy data between a file and a URI and shows its
 * progress. onCreate inflates the layout, sets the subclass's title and then either starts a new
 * task with the subclass's request or takes over the task retained from before a configuration
 * change. The task reports back through the SaveFileFeedback callbacks: onPreExecute, then
 * onProgressChanged, then onPostExecute. onPostExecute turns the outcome into an activity result
 * and a toast, and then closes the screen. Subclasses supply the title resource, the request and,
 * optionally, the data returned on success.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;

abstract class TransferFileByUriBaseActivity extends ActivityWithAdjustedActionBar implements SaveFileFeedback, View.OnClickListener {

    /**
     * Intent extra keys under which callers pass the transfer's source and destination.
     */
    public static final String SOURCE_KEY = "source_key";
    public static final String DESTINATION_KEY = "destination_key";

    private ProgressBar saveFileProgress;
    private TextView saveFileSpeedText;
    private TextView saveFileEtaText;
    /**
     * Kept across configuration changes by handing it to onRetainCustomNonConfigurationInstance,
     * so a rotation doesn't restart the copy.
     */
    private SaveFileTask saveFileTask;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_file);

        Button cancel = findViewById(R.id.save_file_cancel);
        cancel.setOnClickListener(this);

        saveFileProgress = findViewById(R.id.save_file_progress);
        saveFileSpeedText = findViewById(R.id.save_file_speed);
        saveFileEtaText = findViewById(R.id.save_file_eta);

        TextView title = findViewById(R.id.save_file_title);
        title.setText(getTitleText());

        // a running task is retained across configuration changes
        Object task = getLastCustomNonConfigurationInstance();
        // Both retained-instance slots are checked, and only when neither holds a task is a new
        // one started.
        if (task == null) {
            task = getLastNonConfigurationInstance();
        }

        if (task == null) {
            startSaveTask();
        } else {
            saveFileTask = (SaveFileTask) task;
            // The retained task gets this new instance's resolver and feedback, so its later
            // callbacks update the current views.
            saveFileTask.updateContext(getContentResolver(), this);
        }

    }

    @NonNull
    protected abstract Integer getTitleText();

    /**
     * Called only when a new task starts, not when a retained task is taken over.
     */
    protected abstract SaveFileRequest prepareParams();

    private void startSaveTask() {
        saveFileTask = new SaveFileTask(getContentResolver(), this);
        saveFileTask.execute(prepareParams());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        if (saveFileTask != null) {
            return saveFileTask;
        }
        return null;
    }

    @Override
    public void onPreExecute() {
        saveFileProgress.setIndeterminate(true);
        saveFileSpeedText.setText("");
        saveFileEtaText.setText("");
    }

    @Override
    public void onProgressChanged(SaveFileTaskProgress progress) {
        // The bar stays indeterminate from onPreExecute until the first progress report arrives.
        if (saveFileProgress.isIndeterminate()) {
            saveFileProgress.setIndeterminate(false);
        }
        saveFileProgress.setProgress(progress.progress);
    }

    @Override
    public void onPostExecute(SaveFileResult result) {
        // Only SUCCESS gives RESULT_OK with the subclass's result data. Every other outcome gives
        // RESULT_CANCELED with no data.
        boolean status = SaveFileResult.SaveFileResultEnum.SUCCESS.equals(result.result);
        if (status) {
            setResult(Activity.RESULT_OK, prepareSuccessResultIntentData(result));
            Toast.makeText(this, R.string.intent_picker_save_on_device_success, Toast.LENGTH_LONG).show();
        } else {
            setResult(Activity.RESULT_CANCELED);
            Toast.makeText(this, R.string.intent_picker_save_on_device_failed, Toast.LENGTH_LONG).show();
        }
        finish();
    }

    /**
     * Subclasses override this to return data to the caller on success. The default returns no
     * data.
     */
    protected Intent prepareSuccessResultIntentData(SaveFileResult result) {
        return null;
    }

    @Override
    public void onClick(View v) {
        //FIXME currently result is ignored. needs to clean files
        saveFileTask.cancel(true);
        // The cancel button stops the task and reports cancellation without waiting for
        // onPostExecute.
        setResult(Activity.RESULT_CANCELED);
        finish();
    }
}
