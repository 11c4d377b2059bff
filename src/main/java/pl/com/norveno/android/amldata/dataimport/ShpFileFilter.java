package pl.com.norveno.android.amldata.dataimport;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts the shapefiles (.shp, in any case) of a folder.
 */
public class ShpFileFilter implements FileFilter {

    @Override
    public boolean accept(File file) {
        return file.isFile() && file.getName().toLowerCase(Locale.ENGLISH).endsWith(".shp");
    }
}
