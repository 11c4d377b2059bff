package pl.com.norveno.android.tileproviders;

import android.graphics.Bitmap;

import java.util.ArrayDeque;

/**
 * Reusable bitmaps for drawing tiles, so that each draw does not allocate its own.
 */
public class TemporaryBitmapPool {
    private static TemporaryBitmapPool instance;

    private final ArrayDeque<Bitmap> free = new ArrayDeque<>();

    public static void initInstance() {
        instance = new TemporaryBitmapPool();
    }

    public static TemporaryBitmapPool getInstance() {
        return instance;
    }

    /**
     * A free bitmap of that size, or a new one.
     */
    public synchronized Bitmap pullOrCreateBitmap(int width, int height) {
        for (Bitmap bitmap : free) {
            if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
                free.remove(bitmap);
                bitmap.eraseColor(0);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    public synchronized void pushBitmap(Bitmap bitmap) {
        free.push(bitmap);
    }
}
