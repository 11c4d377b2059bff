package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;

import java.io.File;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The folder of the open project that holds the photos, videos and recordings of its surveys.
 * It is registered again each time a project is opened.
 */
public class MultimediaStorage {
    private static final String MULTIMEDIA_DIR = "multimedia";
    private static MultimediaStorage instance;

    private final File directory;

    private MultimediaStorage(File directory) {
        this.directory = directory;
    }

    public static void registerInstance(Context context) {
        File dir = new File(AppProperties.getInstance().getCurrentProjectPath(), MULTIMEDIA_DIR);
        dir.mkdirs();
        instance = new MultimediaStorage(dir);
    }

    public static MultimediaStorage getInstance() {
        return instance;
    }

    public File getDirectory() {
        return directory;
    }
}
