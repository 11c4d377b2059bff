/*
 * Copies a packaged asset to a file-system path, creating any missing parent directories first.
 */
package pl.com.norveno.android.libs.commons.content;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import pl.com.norveno.android.libs.commons.io.StreamHelper;

public final class AssetManagerHelper {

    private AssetManagerHelper() {
    }

    public static void copyAssetToFileStorage(Context context, String assetName, String destinationPath) throws IOException {
        File destination = new File(destinationPath);
        // A bare file name has no parent, so nothing is created; mkdirs' result is ignored, so a
        // failure shows up when the output stream opens.
        if (destination.getParentFile() != null) {
            destination.getParentFile().mkdirs();
        }
        // Both streams close on exit, even when the copy throws, and an existing destination file
        // is overwritten.
        try (InputStream in = context.getAssets().open(assetName); OutputStream out = new FileOutputStream(destination)) {
            StreamHelper.copyStream(in, out, null, null);
        }
    }
}
