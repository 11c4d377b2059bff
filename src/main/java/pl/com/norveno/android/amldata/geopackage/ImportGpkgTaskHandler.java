package pl.com.norveno.android.amldata.geopackage;

import android.content.ContentResolver;

import java.io.File;

/**
 * The screen a GeoPackage copy or move reports to.
 */
public interface ImportGpkgTaskHandler {
    void onPreImport();

    void onImportUpdate(Integer... progress);

    void onPostImport(File result);

    ContentResolver getContentResolver();
}
