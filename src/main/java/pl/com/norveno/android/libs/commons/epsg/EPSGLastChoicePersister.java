package pl.com.norveno.android.libs.commons.epsg;

import android.content.Context;

/**
 * Remembers the EPSG code picked last.
 */
public final class EPSGLastChoicePersister {
    private static final String PREFS_NAME = "pl.com.norveno.android.libs.commons.epsg";
    private static final String LAST_FOR_ALL_KEY = "lastPickedForAll";

    private EPSGLastChoicePersister() {
    }

    /**
     * The code picked last in a picker of all supported codes, or null.
     */
    public static String getLastPickedEPSGCodeForAll(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(LAST_FOR_ALL_KEY, null);
    }

    public static void setLastPickedEPSGCodeForAll(Context context, int epsgCode) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putString(LAST_FOR_ALL_KEY, String.valueOf(epsgCode)).commit();
    }
}
