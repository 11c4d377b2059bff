/*
 * The public class wraps a private AsyncTask, Worker, which does the download on the thread pool.
 * execute marks the task as executed and starts Worker, and cancel interrupts the worker thread.
 * Worker opens the connection, checks for HTTP 200, then streams the body into outputFile, turning
 * each copy-progress callback into publishProgress so that onProgressUpdate forwards byte counts
 * to the feedback on the main thread. onPostExecute hands the final DownloadResult, with this
 * task, to the same feedback. sslAllowAll is read by the worker, so it must be set before execute,
 * and execute can run only once because an AsyncTask cannot be started twice.
 */
package pl.com.norveno.android.libs.commons.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.commons.net.ssl.AllowAllHostnameVerifier;
import pl.com.norveno.android.libs.commons.net.ssl.AllowAllX509TrustManager;

/**
 * Downloads one URL to a file in the background, reporting progress and the outcome to its
 * feedback on the main thread. A failed or cancelled download leaves no file behind.
 */
public class FileDownloadTask {

    public enum DownloadResult {
        SUCCESS, FAILED, CANCELLED
    }

    public interface DownloadFeedback {
        void onDownloadProgress(int currentBytes, int totalBytes);

        void onDownloadFinish(FileDownloadTask task, DownloadResult result);
    }

    private final URL url;
    private final File outputFile;
    private final DownloadFeedback feedback;
    /**
     * Created with the task, so each FileDownloadTask owns exactly one worker and gets one run.
     */
    private final Worker worker = new Worker();
    private boolean sslAllowAll;
    private boolean executed;

    public FileDownloadTask(URL url, File outputFile, DownloadFeedback feedback) {
        this.url = url;
        this.outputFile = outputFile;
        this.feedback = feedback;
    }

    /**
     * Whether any certificate and host name of an https server is accepted.
     */
    public void sslAllowAll(boolean allowAll) {
        this.sslAllowAll = allowAll;
    }

    public void execute() {
        // Set before the worker starts, so isExecuted is true from this call on, even while the
        // worker is still pending.
        executed = true;
        worker.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void cancel() {
        worker.cancel(true);
    }

    public boolean isExecuted() {
        return executed;
    }

    public AsyncTask.Status getTaskState() {
        return worker.getStatus();
    }

    public File getOutputFile() {
        return outputFile;
    }

    private class Worker extends AsyncTask<Void, Integer, DownloadResult> {

        @Override
        protected DownloadResult doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                if (sslAllowAll && connection instanceof HttpsURLConnection) {
                    SSLContext context = SSLContext.getInstance("TLS");
                    context.init(null, new TrustManager[]{new AllowAllX509TrustManager()}, null);
                    ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
                    ((HttpsURLConnection) connection).setHostnameVerifier(new AllowAllHostnameVerifier());
                }
                // A non-200 answer ends the download here, before outputFile is opened, so no file
                // is created or truncated; the finally block still disconnects.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return DownloadResult.FAILED;
                }
                // This is -1 when the server sends no length, and that value then reaches the
                // feedback as totalBytes.
                final int total = connection.getContentLength();
                // Opening the FileOutputStream creates or truncates outputFile; try-with-resources
                // closes both streams before the catch below can delete the file.
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(outputFile)) {
                    // A cancel interrupts this thread, which stops the copy.
                    StreamHelper.copyStream(in, out, new StreamHelper.CopyProgress() {
                        @Override
                        public void publishProgress(long progress, Long size) {
                            Worker.this.publishProgress((int) progress, total);
                        }
                    }, (long) total);
                }
            } catch (IOException | GeneralSecurityException e) {
                // Removes whatever part of the file was already written.
                outputFile.delete();
                return DownloadResult.FAILED;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Checked only after the copy has ended, so a cancel that came too late to stop the
            // copy still deletes the finished file.
            if (isCancelled()) {
                outputFile.delete();
                return DownloadResult.CANCELLED;
            }
            return DownloadResult.SUCCESS;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // values[0] is the bytes copied so far and values[1] the total, in the order
            // publishProgress passes them above.
            feedback.onDownloadProgress(values[0], values[1]);
        }

        @Override
        protected void onPostExecute(DownloadResult result) {
            feedback.onDownloadFinish(FileDownloadTask.this, result);
        }
    }
}
