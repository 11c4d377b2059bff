/*
 * Extracts a zip archive into a new, randomly named folder under the app's cache directory on a
 * background thread, with the screen orientation locked. doInBackground first counts the entries
 * so extraction can be shown as percentages, then streams each entry to disk after checking that
 * its resolved path stays inside the target folder. The result carries either the extracted
 * folder's path or a failure message, together with the source file; onPostExecute may delete that
 * source, unlocks orientation and hands the result to the feedback.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mlasextension.R;

public class MeasureMngUnzipTask extends AsyncTask<File, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    private static MeasureMngTaskTag TAG = MeasureMngTaskTag.UNZIP_TASK;

    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private boolean removeAfterUnzip = false;
    private boolean ignoreXmlValidation;

    public MeasureMngUnzipTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, boolean removeAfterUnzip, boolean ignoreXmlValidation) {
        this.removeAfterUnzip = removeAfterUnzip;
        this.ignoreXmlValidation = ignoreXmlValidation;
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
    protected MeasureMngTaskResult doInBackground(File... files) {
        File f = files[0];
        File destDir = null;
        try {
            // External cache is preferred; the internal cache is used when getExternalCacheDir
            // returns null.
            File externalFilesDir = activity.getExternalCacheDir();
            if (externalFilesDir == null)
                externalFilesDir = activity.getCacheDir();
            // A random UUID without hyphens gives a fresh 32-character folder name for each run;
            // the exists check clears any leftover content first.
            destDir = new File(externalFilesDir, UUID.randomUUID().toString().replace("-", ""));
            if (destDir.exists()) {
                FileHelper.deleteDirectoryWithContent(destDir);
            }
            destDir.mkdirs();

            final int listSize;
            // ZipFile is opened only to count entries and is closed by try-with-resources before
            // the streaming pass begins.
            try (ZipFile zipFile = new ZipFile(f)) {
                listSize = zipFile.size();
            }
            FileInputStream fis = new FileInputStream(f);
            ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
            try {
                int count;
                byte[] buffer = new byte[1024];
                int fileCounter = 0;
                ZipEntry ze;
                while ((ze = zis.getNextEntry()) != null) {
                    File targetFile = new File(destDir, ze.getName());
                    final String canonicalItemPath = targetFile.getCanonicalPath();
                    // Reject entries that would be extracted outside the destination directory
                    if (!canonicalItemPath.startsWith(destDir.getCanonicalPath() + File.separator)) {
                        throw new SecurityException("Traversal Zip Path    canonical: " + canonicalItemPath + "   target: " + destDir.getCanonicalPath());
                    }
                    if (ze.isDirectory()) {
                        targetFile.mkdirs();
                    } else {
                        // File entries can arrive without separate entries for their folders, so
                        // parent folders are created on demand.
                        if (!targetFile.getParentFile().exists()) {
                            targetFile.getParentFile().mkdirs();
                        }
                        FileOutputStream fout = new FileOutputStream(targetFile);
                        try {
                            while ((count = zis.read(buffer)) != -1)
                                fout.write(buffer, 0, count);
                        } finally {
                            fout.close();
                        }
                        zis.closeEntry();
                    }
                    // With 4 entries the counter gives 25, 50, 75 and 100 percent; folder entries
                    // are counted too, since listSize includes them.
                    publishProgress(String.format(Locale.ENGLISH
                            , activity.getString(R.string.measurement_import_zip_extract_progress_format)
                            , (++fileCounter * 100) / listSize));
                }
            } finally {
                zis.close();
            }
        } catch (FileNotFoundException e) {
            // A missing file, a malformed zip, any other I/O error and a rejected path all return
            // the same unzip-failed message along with the source file.
            e.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed), files[0]);
        } catch (ZipException ze) {
            ze.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed), files[0]);
        } catch (IOException | SecurityException ioe) {
            // a SecurityException: an entry that would land outside the folder
            ioe.printStackTrace();
            return new MeasureMngTaskResult(false, activity.getString(R.string.import_data_service_unzip_failed), files[0]);
        }
        // On success the message field holds the extraction folder's absolute path rather than
        // display text.
        return new MeasureMngTaskResult(true, destDir.getAbsolutePath(), files[0]);
    }

    @Override
    protected void onProgressUpdate(String... values) {
        this.measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        // The source is deleted only when requested and only if it lies in the app cache; this
        // runs after failed extractions as well.
        if( removeAfterUnzip && FileHelper.isThisFileInCache(activity, result.inFile) ) {
            FileHelper.justDeleteItProperly(result.inFile);
        }
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        // Orientation is unlocked before the feedback runs, and the task's ignoreXmlValidation
        // flag is passed through with the result.
        this.measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg, ignoreXmlValidation);
        super.onPostExecute(result);
    }
}
