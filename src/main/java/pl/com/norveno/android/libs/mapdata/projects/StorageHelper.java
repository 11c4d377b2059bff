package pl.com.norveno.android.libs.mapdata.projects;

import android.os.Environment;

import pl.com.norveno.android.libs.commons.util.SizePresenter;

public final class StorageHelper {

    private StorageHelper() {
    }

    /**
     * True when external storage, where the projects live, is mounted for writing.
     */
    public static boolean checkForStorageAvailability() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Space a new project needs at least: its databases and first survey data.
     */
    public static final long MINIMAL_FREE_SPACE = 50L * 1024 * 1024;

    public static long getFreeSpace() {
        return Environment.getExternalStorageDirectory().getUsableSpace();
    }

    public static boolean isThereMinimalAmountOfFreeSpace() {
        return getFreeSpace() >= MINIMAL_FREE_SPACE;
    }

    public static String getFreeSpaceHumanReadable() {
        return SizePresenter.humanReadableByteCount(getFreeSpace());
    }

    public static String bytesToHumanReadable(long bytes) {
        return SizePresenter.humanReadableByteCount(bytes);
    }

    /**
     * Whether a file can be written in the folder.
     */
    public static boolean canIWriteHere(java.io.File folder) {
        return folder.isDirectory() && folder.canWrite();
    }

    /**
     * Bytes free where the path lies.
     */
    public static long getFreeSpace(String path) {
        return new java.io.File(path).getUsableSpace();
    }
}
