package pl.com.norveno.android.libs.mapdata.db.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.IOException;

import pl.com.norveno.android.libs.mapdata.tiles.TileUrl;

/**
 * The tiles downloaded from WMTS servers, kept in the project's cache folder.
 */
public final class WMTSDatabaseCache {
    private static final WMTSDatabaseCache INSTANCE = new WMTSDatabaseCache();

    private WMTSDatabaseCache() {
    }

    public static WMTSDatabaseCache getInstance() {
        return INSTANCE;
    }

    /**
     * The stored tile, or null when it was not downloaded.
     */
    public static byte[] getBlobFileFromDB(int layerId, int crs, TileUrl tile) {
        return WMSDatabaseCache.read(WMSDatabaseCache.tileFile("wmts", tile, layerId, crs));
    }

    public static void putBlob(int layerId, int crs, TileUrl tile, byte[] blob) throws IOException {
        WMSDatabaseCache.write(WMSDatabaseCache.tileFile("wmts", tile, layerId, crs), blob);
    }

    /**
     * Draws the stored tile over the whole bitmap, which stays clear when the tile is missing.
     */
    public void getTileFromDB(TileUrl tile, int layerId, int crs, Bitmap into) {
        into.eraseColor(0);
        byte[] blob = getBlobFileFromDB(layerId, crs, tile);
        Bitmap image = blob == null ? null : BitmapFactory.decodeByteArray(blob, 0, blob.length);
        if (image != null) {
            new Canvas(into).drawBitmap(Bitmap.createScaledBitmap(image, into.getWidth(), into.getHeight(), true), 0, 0, null);
        }
    }
}
