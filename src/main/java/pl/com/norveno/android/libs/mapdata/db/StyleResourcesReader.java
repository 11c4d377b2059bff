package pl.com.norveno.android.libs.mapdata.db;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;

/**
 * Gives the files the styles use (symbol fonts) from the meta database, written once to the
 * app's cache.
 */
public final class StyleResourcesReader {
    private static final String FONTS_DIR = "style_fonts";

    private StyleResourcesReader() {
    }

    /**
     * The font file of that name, or null when the project has no such font.
     */
    public static File getFontFile(MetaDatabaseHelper helper, String fontFileName) {
        File file = new File(new File(helper.getContext().getCacheDir(), FONTS_DIR), fontFileName);
        if (file.isFile()) {
            return file;
        }
        try {
            List<StyleResource> resources = helper.getDaoFor(StyleResource.class).queryForEq("name", fontFileName);
            if (resources.isEmpty()) {
                return null;
            }
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), resources.get(0).getData());
            return file;
        } catch (SQLException | IOException e) {
            return null;
        }
    }
}
