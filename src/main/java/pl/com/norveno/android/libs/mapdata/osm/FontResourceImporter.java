package pl.com.norveno.android.libs.mapdata.osm;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.SQLException;

import pl.com.norveno.android.libs.commons.content.AssetManagerHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;

/**
 * Stores a symbol font file in the meta database's style resources, under its file name and the
 * importer's group.
 */
public class FontResourceImporter {
    private final String group;

    public FontResourceImporter(String group) {
        this.group = group;
    }

    public void importFontFile(File fontFile, MetaDatabaseHelper helper) throws IOException, SQLException {
        byte[] data = Files.readAllBytes(fontFile.toPath());
        helper.getDaoFor(StyleResource.class).create(new StyleResource(fontFile.getName(), group, data));
    }

    /**
     * Stores the app's font asset, copied first to the app's files.
     */
    public void importAssetFont(Context context, String assetName, MetaDatabaseHelper helper) throws IOException, SQLException {
        File fontFile = new File(context.getExternalFilesDir(null), assetName);
        AssetManagerHelper.copyAssetToFileStorage(context, assetName, fontFile.getPath());
        importFontFile(fontFile, helper);
    }
}
