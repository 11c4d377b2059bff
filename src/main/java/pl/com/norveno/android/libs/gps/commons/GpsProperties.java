/*
 * One shared SharedPreferences file holds the GPS settings, with typed getters and setters for its
 * keys.
 */
package pl.com.norveno.android.libs.gps.commons;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Set;

/**
 * The GPS settings, kept in their own SharedPreferences.
 */
public final class GpsProperties {
    private static final String PREFS_NAME = "pl.com.norveno.android.libs.gps";
    private static GpsProperties instance;

    private final SharedPreferences prefs;

    /**
     * Uses the application context, so the shared instance holds no activity.
     */
    private GpsProperties(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Must run before getInstance is used; until then getInstance returns null.
     */
    public static void initInstance(Context context) {
        instance = new GpsProperties(context);
    }

    public static GpsProperties getInstance() {
        return instance;
    }

    public void putPreference(String key, int value) {
        // commit writes synchronously on the calling thread, so the value is stored once this
        // returns.
        prefs.edit().putInt(key, value).commit();
    }

    public int getIntPreference(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    public void putPreference(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public String getStringPreference(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * A text setting; "" when it was never set.
     */
    public String getPreference(String key) {
        return prefs.getString(key, "");
    }

    public Set<String> getSetPreference(String key) {
        // A key that was never set gives an empty set rather than null.
        return prefs.getStringSet(key, Collections.<String>emptySet());
    }
}
