package pl.com.norveno.android.libs.mlasextension.multimedia.cache;

import android.content.Context;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * The folder that holds the photos, videos and recordings of the surveys, where the measurement
 * import, export and removal look for them. It is registered again each time a project is opened.
 */
public class MultimediaStorage {
    private static MultimediaStorage instance;

    private final File directory;

    private MultimediaStorage(File directory) {
        this.directory = directory;
    }

    public static void registerInstance(Context context) {
        File dir = new File(AppProperties.getInstance().getBaseFilePath(), context.getString(R.string.multimedia_dir));
        dir.mkdirs();
        instance = new MultimediaStorage(dir);
    }

    public static MultimediaStorage getInstance() {
        return instance;
    }

    public File getMultimediaDir() {
        return directory;
    }
}
