package pl.com.norveno.android.libs.mapdata.projects;

import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import pl.com.norveno.android.libs.commons.io.StreamHelper;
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
        exports.mkdirs();
        File zip = new File(exports, projectName + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            addToZip(out, dir, "");
        }
        return zip;
    }

    private static void addToZip(ZipOutputStream out, File dir, String prefix) throws IOException {
        File[] files = dir.listFiles();
        if (files == null) {
            throw new IOException("Cannot list " + dir);
        }
        for (File file : files) {
            if (file.isDirectory()) {
                addToZip(out, file, prefix + file.getName() + "/");
            } else if (!file.getName().endsWith("-journal")) {
                out.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    StreamHelper.copyStream(in, out, null, file.length());
                }
                out.closeEntry();
            }
        }
    }
}
