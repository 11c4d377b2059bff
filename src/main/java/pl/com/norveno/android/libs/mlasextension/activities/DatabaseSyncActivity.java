/*
 * Downloads a sync package from the address in the starting intent, using the stored sync user and
 * password for basic authentication. It then passes the saved file to MeasureMngTasksHelper to be
 * synced. The helper reports back through this activity as its MeasureMngTaskFeedback. Progress
 * messages go to the status text. A successful unzip report starts a sync of the unpacked file,
 * while any other finish shows its message and re-enables the start button.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import org.apache.http.Header;

import java.io.File;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.LoginCredentialsDialog;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.sync.SyncCredentials;

/**
 * Syncs the project's surveys with the project sync server: downloads the measurement package at
 * the address it is opened with (signed in with the sync server's sign-in data, asked for first
 * with "loginBeforeDownload" when there is none), and syncs its survey layers into the project.
 */
public class DatabaseSyncActivity extends ActivityWithAdjustedActionBar implements MeasureMngTaskFeedback {
    private TextView status;
    private final MeasureMngTasksHelper tasksHelper = new MeasureMngTasksHelper(this, this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_database_sync);
        setTitle(R.string.database_sync_title);
        status = findViewById(R.id.database_sync_status);
        findViewById(R.id.database_sync_start).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When loginBeforeDownload is set and no user is stored, the sign-in dialog opens
                // instead of the download.
                if (getIntent().getBooleanExtra("loginBeforeDownload", false) && SyncCredentials.getUser(DatabaseSyncActivity.this).isEmpty()) {
                    new LoginCredentialsDialog().show(getSupportFragmentManager(), LoginCredentialsDialog.TAG);
                } else {
                    download();
                }
            }
        });
    }

    private void download() {
        // The button stays disabled until a finish is reported, which keeps a second download from
        // starting while this one runs.
        findViewById(R.id.database_sync_start).setEnabled(false);
        status.setText(R.string.database_sync_downloading);
        AsyncHttpClient client = new AsyncHttpClient();
        client.setBasicAuth(SyncCredentials.getUser(this), SyncCredentials.getPassword(this));
        // Each download is saved to the same file name in the external cache.
        client.get(this, getIntent().getDataString(), new FileAsyncHttpResponseHandler(new File(getExternalCacheDir(), "sync_package.zip")) {
            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // A failed download deletes the file and reports through the same finish path as
                // the tasks, which shows the error and re-enables the button.
                file.delete();
                onTaskFinish(MeasureMngTaskTag.IMPORT_TASK, false, getString(R.string.database_sync_download_failed), false);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                tasksHelper.syncMeasurement(file, true, false);
            }
        });
    }

    @Override
    public void onTaskProgressChange(String message) {
        status.setText(message);
    }

    /**
     * Shows how the sync ended; the map shows the synced layers once back.
     */
    @Override
    public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String message, boolean ignoreXmlValidation) {
        // A successful unzip reports the unpacked location as its message, so the message is
        // turned back into a File and synced, with the validation flag carried over.
        if (MeasureMngTaskTag.UNZIP_TASK.equals(taskTag) && result) {
            tasksHelper.syncMeasurement(new File(message), true, ignoreXmlValidation);
            return;
        }
        status.setText(message);
        findViewById(R.id.database_sync_start).setEnabled(true);
        // Only success sets RESULT_OK; a failure leaves the result unchanged.
        if (result) {
            setResult(RESULT_OK);
        }
    }
}
