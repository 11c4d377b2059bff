package pl.com.norveno.android.libs.commons.filepicker;

/**
 * Keeps the caller's request code while the user picks the file to bring in.
 */
public interface DownloadedFileActionPersistence {
    void setRequestCodeAfterFileDownload(Integer requestCodeAfterDownload);
}
