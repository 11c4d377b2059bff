/*
 * Runs one SaveFileRequest on a background thread: it opens both Uris through the ContentResolver,
 * streams the bytes with StreamHelper.copyStream and turns byte counts into percent updates.
 * Start, progress and result reach the SaveFileFeedback on the main thread. Any IOException or
 * SecurityException becomes a FAILURE result rather than being thrown. updateContext swaps the
 * resolver and feedback, so a task kept across a configuration change reports to the current
 * activity.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.content.ContentResolver;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.StreamHelper;

/**
 * Copies a file between two Uris through the content resolver, reporting the percent done.
 */
public class SaveFileTask extends AsyncTask<SaveFileRequest, SaveFileTaskProgress, SaveFileResult> {
    private static final String TAG = SaveFileTask.class.getSimpleName();

    /**
     * Not final, so updateContext can replace them; each callback reads feedback when it runs, so
     * the last one set receives it.
     */
    private ContentResolver resolver;
    private SaveFileFeedback feedback;

    public SaveFileTask(ContentResolver resolver, SaveFileFeedback feedback) {
        this.resolver = resolver;
        this.feedback = feedback;
    }

    /**
     * Points a task kept across a configuration change at the recreated activity.
     */
    public void updateContext(ContentResolver resolver, SaveFileFeedback feedback) {
        this.resolver = resolver;
        this.feedback = feedback;
    }

    @Override
    protected void onPreExecute() {
        feedback.onPreExecute();
    }

    @Override
    protected SaveFileResult doInBackground(SaveFileRequest... requests) {
        // Only the first request is handled, and any others passed to execute are ignored.
        SaveFileRequest request = requests[0];
        // A null total means the size is unknown, and then no progress is published.
        Long total = FilePickerHelper.getFileSize(resolver, request.source) == null ? null
                : Long.valueOf(FilePickerHelper.getFileSize(resolver, request.source));
        try (InputStream in = resolver.openInputStream(request.source);
             OutputStream out = resolver.openOutputStream(request.destination, "w")) {
            // Either open call can return null for some providers; throwing here routes that case
            // into the FAILURE result.
            if (in == null || out == null) {
                throw new IOException("Cannot open " + request.source + " or " + request.destination);
            }
            StreamHelper.copyStream(in, out, new StreamHelper.CopyProgress() {
                @Override
                public void publishProgress(long progress, Long size) {
                    if (size != null && size > 0) {
                        // Integer percent of bytes copied: 50,000 of 200,000 gives 25, and min
                        // caps the value at 100 when more bytes arrive than the reported size.
                        SaveFileTask.this.publishProgress(new SaveFileTaskProgress((int) Math.min(100, progress * 100 / size)));
                    }
                }
            }, total);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.SUCCESS, request.destination);
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "Transfer failed", e);
            return new SaveFileResult(SaveFileResult.SaveFileResultEnum.FAILURE, request.destination);
        }
    }

    @Override
    protected void onProgressUpdate(SaveFileTaskProgress... values) {
        feedback.onProgressChanged(values[0]);
    }

    @Override
    protected void onPostExecute(SaveFileResult result) {
        feedback.onPostExecute(result);
    }
}
