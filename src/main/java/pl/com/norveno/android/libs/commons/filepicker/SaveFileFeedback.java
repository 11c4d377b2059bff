/*
 * Receives SaveFileTask's start, percent progress and result on the main thread.
 */
package pl.com.norveno.android.libs.commons.filepicker;

public interface SaveFileFeedback {
    void onPreExecute();

    void onProgressChanged(SaveFileTaskProgress progress);

    void onPostExecute(SaveFileResult result);
}
