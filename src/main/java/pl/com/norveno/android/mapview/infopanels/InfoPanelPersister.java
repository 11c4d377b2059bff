/*
 * Reads and writes, as booleans in one private shared preferences file, whether the panel list is
 * shown (under a fixed key) and whether each panel is open (under the panel's name).
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps whether the panel list is shown and whether each kind of panel is open.
 */
public final class InfoPanelPersister {
    private static final String PREFS_NAME = "infoPanels";
    private static final String EXPANDED_KEY = "expanded";

    private InfoPanelPersister() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean getPanelState(Context context, String panel) {
        // A panel with no saved state reads as open.
        return prefs(context).getBoolean(panel, true);
    }

    public static void persistPanelState(Context context, String panel, boolean expanded) {
        // apply() changes the in-memory preferences at once and writes them to disk in the
        // background, so a read right after this call already sees the new value.
        prefs(context).edit().putBoolean(panel, expanded).apply();
    }

    public static boolean isExpanded(Context context) {
        return prefs(context).getBoolean(EXPANDED_KEY, true);
    }

    public static void persistExpanded(Context context, boolean expanded) {
        prefs(context).edit().putBoolean(EXPANDED_KEY, expanded).apply();
    }
}
