package pl.com.norveno.android.libs.commons.filepicker;

import java.io.File;

/**
 * Keeps the file to save while the user picks where to save it.
 */
public interface FileToUploadPersistence {
    void setFileToUpload(File toBeSaved);
}
