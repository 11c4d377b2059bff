/*
 * Extracts a zip file into a folder on AsyncTask's background thread, starting as soon as it is
 * built, and reports back through the feedback on the main thread. A successful extraction sends
 * progress 100 and then unzipFinished(true). A failed one sends only unzipFinished(false).
 */
package pl.com.norveno.android.services;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Extracts a zip into a folder in the background as soon as it is made, and reports the end.
 */
public class UnzipTask extends AsyncTask<Void, Integer, Boolean> {
    private static final String TAG = UnzipTask.class.getSimpleName();

    private final File zip;
    private final File target;
    private final UnzipTaskFeedback feedback;

    public interface UnzipTaskFeedback {
        void unzipFinished(boolean success);

        void unzipProgress(Integer value);
    }

    public UnzipTask(File zip, File target, UnzipTaskFeedback feedback) {
        this.zip = zip;
        this.target = target;
        this.feedback = feedback;
        // Starting here means the task must be built on the main thread, and each instance runs
        // once.
        execute();
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        try {
            FileHelper.unzip(zip, target);
            // The only progress report, sent after the whole archive is extracted; no intermediate
            // values are given.
            publishProgress(100);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Cannot extract " + zip, e);
            // The error is logged and false goes to unzipFinished; no progress is sent.
            return false;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        feedback.unzipProgress(values[0]);
    }

    @Override
    protected void onPostExecute(Boolean success) {
        feedback.unzipFinished(success);
    }
}
