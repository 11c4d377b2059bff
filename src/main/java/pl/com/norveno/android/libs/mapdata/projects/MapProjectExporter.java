/*
 * Zips a project folder into the exports folder, either on the calling thread through zipProject
 * or in the background through export. export runs zipProject on AsyncTask's thread pool and
 * reports back from onPostExecute on the main thread: it calls onMapProjectExported with the zip,
 * or onExportError after an IOException has been logged.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Packs a project's folder into "name.zip" in the exports folder, in the background.
 */
public final class MapProjectExporter {
    private static final String TAG = MapProjectExporter.class.getSimpleName();
    private static final String EXPORTS_DIR = "exports";

    public interface OnMapProjectExportedHandler {
        void onMapProjectExported(String projectName, File exportedFile);

        void onExportError();
    }

    private MapProjectExporter() {
    }

    public static void export(final String projectName, final OnMapProjectExportedHandler handler) {
        new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                try {
                    return zipProject(projectName);
                } catch (IOException e) {
                    Log.e(TAG, "Export of " + projectName + " failed", e);
                    // Null is the failure signal that onPostExecute checks for.
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File zip) {
                if (zip != null) {
                    handler.onMapProjectExported(projectName, zip);
                } else {
                    handler.onExportError();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The zip holds the project's files at its top level, so it imports under any name.
     */
    public static File zipProject(String projectName) throws IOException {
        File dir = new File(AppProperties.getInstance().getProjectsPath(), projectName);
        File exports = new File(AppProperties.getInstance().getBaseFilePath(), EXPORTS_DIR);
        // Creates the exports folder and any missing parent folders; if they already exist,
        // nothing changes.
        exports.mkdirs();
        // The zip is named after the project; for example, project "forest" gives
        // exports/forest.zip under the base file path.
        File zip = new File(exports, projectName + ".zip");
        FileHelper.zipDirectory(dir, zip);
        return zip;
    }
}
