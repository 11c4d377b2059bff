/*
 * Tells whether a given service class is among the services ActivityManager reports as running, by
 * comparing fully qualified class names.
 */
package pl.com.norveno.android.libs.commons.android;

import android.app.ActivityManager;
import android.content.Context;

/**
 * Questions about the app's own services.
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // MAX_VALUE lifts the count limit, and the first entry whose class name equals
        // serviceClass's name returns true.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
