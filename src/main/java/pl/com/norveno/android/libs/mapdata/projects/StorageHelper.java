package pl.com.norveno.android.libs.mapdata.projects;

import android.os.Environment;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage, where the projects live, is mounted for writing.
     */
    public static boolean checkForStorageAvailability() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
