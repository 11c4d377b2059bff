package pl.com.norveno.android.tileproviders;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import pl.com.norveno.android.libs.commons.util.DeviceMemoryClass;

/**
 * The map tiles in memory, least recently used first out; it takes an eighth of the app's heap.
 */
public class BitmapLruCache extends LruCache<String, Bitmap> {
    private static BitmapLruCache instance;

    private BitmapLruCache(int maxKilobytes) {
        super(maxKilobytes);
    }

    public static void initInstance(Context context) {
        instance = new BitmapLruCache(DeviceMemoryClass.getInstance().getMemoryClass() * 1024 / 8);
    }

    public static BitmapLruCache getInstance() {
        return instance;
    }

    public void clear() {
        evictAll();
    }

    @Override
    protected int sizeOf(String key, Bitmap bitmap) {
        return bitmap.getByteCount() / 1024;
    }
}
