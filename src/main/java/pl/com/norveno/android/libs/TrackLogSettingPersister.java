/*
 * Reads and writes the track log settings in a private SharedPreferences file of their own:
 * whether the map's shortcut button is on, and the seconds between track points.
 */
package pl.com.norveno.android.libs;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The track log settings: the map's shortcut button and the interval between track points.
 */
public final class TrackLogSettingPersister {
    private static final String PREFS_NAME = "pl.com.norveno.android.libs.tracklog";
    private static final String SHORTCUT_KEY = "tracklogShortcut";
    private static final String INTERVAL_KEY = "tracklogInterval";
    public static final int DEFAULT_INTERVAL_S = 5;

    private TrackLogSettingPersister() {
    }

    /**
     * Every call opens the same named file, so the getters and setters all work on one shared
     * store.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isTracklogShortcutEnabled(Context context) {
        return prefs(context).getBoolean(SHORTCUT_KEY, false);
    }

    public static void setTracklogShortcutEnabled(Context context, boolean enabled) {
        // apply() updates the in-memory values at once and writes the file in the background.
        prefs(context).edit().putBoolean(SHORTCUT_KEY, enabled).apply();
    }

    /**
     * Without a stored value this gives DEFAULT_INTERVAL_S, 5 seconds.
     */
    public static int getInterval(Context context) {
        return prefs(context).getInt(INTERVAL_KEY, DEFAULT_INTERVAL_S);
    }
}
