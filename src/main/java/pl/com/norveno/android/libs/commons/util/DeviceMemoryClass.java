package pl.com.norveno.android.libs.commons.util;

import android.app.ActivityManager;
import android.content.Context;

/**
 * The heap the device gives this app, in megabytes, read once at start; caches size themselves by it.
 */
public final class DeviceMemoryClass {
    private static DeviceMemoryClass instance;
    private final int memoryClass;

    private DeviceMemoryClass(int memoryClass) {
        this.memoryClass = memoryClass;
    }

    public static void initInstance(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        instance = new DeviceMemoryClass(am.getMemoryClass());
    }

    public static DeviceMemoryClass getInstance() {
        return instance;
    }

    public int getMemoryClass() {
        return memoryClass;
    }
}
