package pl.com.norveno.android.libs.commons.filepicker;

import java.util.Locale;

/**
 * The kinds of file the system picker is asked for, with their MIME types.
 */
public enum FilePickerTypes {
    ALL("*/*"),
    ZIP("application/zip", "application/x-zip-compressed", "application/octet-stream"),
    PDF("application/pdf"),
    GPKG("application/geopackage+sqlite3", "application/octet-stream"),
    PHOTOS("image/*"),
    MOVIES("video/*"),
    RECORDS("audio/*");

    private final String[] mimes;

    FilePickerTypes(String... mimes) {
        this.mimes = mimes;
    }

    public boolean hasMultipleMimeTypes() {
        return mimes.length > 1;
    }

    public String[] getAllMimes() {
        return mimes.clone();
    }

    public String getDefaultMime() {
        return mimes[0];
    }

    /**
     * The kind for a file extension ("zip", "pdf", "gpkg", in any case); ALL for others.
     */
    public static FilePickerTypes determineByExtension(String extension) {
        if (extension == null) {
            return ALL;
        }
        switch (extension.toLowerCase(Locale.ENGLISH)) {
            case "zip":
                return ZIP;
            case "pdf":
                return PDF;
            case "gpkg":
                return GPKG;
            default:
                return ALL;
        }
    }
}
