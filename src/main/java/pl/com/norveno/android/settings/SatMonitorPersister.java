/*
 * Stores and reads the app's server address, port, login credentials, login flags and per-layer
 * sync timestamps, all in one private SharedPreferences file named by SAT_MONITOR_SETTINGS. Each
 * method looks that file up afresh through the given context. Writes go through apply(), which
 * returns at once and saves in the background; deleteSyncDateForLayer instead uses commit().
 * String getters fall back to an empty string and boolean getters to false when nothing was
 * stored, while the sync-date getter returns null. Sync-date keys join the current project name
 * and the layer name, so the same layer name in two projects keeps two separate dates.
 */
package pl.com.norveno.android.settings;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.properties.AppProperties;

public class SatMonitorPersister {

    /**
     * Pattern for stored sync timestamps, down to milliseconds; it is public so code reading
     * getSyncDateTimeForLayer can parse the returned string with the same pattern.
     */
    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * Name of the preferences file that holds every key below, including the per-layer sync keys
     * built at run time.
     */
    private static final String SAT_MONITOR_SETTINGS = "satMonitorSettings";
    private static final String BASE_URL = "base_url";
    private static final String PORT = "port";
    private static final String USERNAME_KEY = "username";
    private static final String PASSWORD_KEY = "password";
    private static final String IS_USER_LOGGED_IN_KEY = "isUserLoggedIn";
    private static final String AUTO_LOGIN_KEY = "autoLogin";

    public static void setUsername(Context context, String username){
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(USERNAME_KEY, username).apply();
    }

    public static String getUsername(Context context){
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(USERNAME_KEY, "");
    }

    public static void setPassword(Context context, String password){
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(PASSWORD_KEY, password).apply();
    }

    public static String getBaseUrl(Context context){
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(BASE_URL, "");
    }

    public static void setBaseUrl(Context context, String baseUrl){
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(BASE_URL, baseUrl).apply();
    }

    public static void setPort(Context context, String port){
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(PORT, port).apply();
    }

    public static String getPort(Context context){
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(PORT, "");
    }

    /**
     * Joins the two stored strings with a colon and no checks, e.g. base "server" and port "8080"
     * give "server:8080"; if neither was ever set the result is just ":".
     */
    public static String getBaseUrlWithPort(Context context){
        return getBaseUrl(context) + ":" + getPort(context);
    }

    /**
     * Sets password, username and flag {@code isUserLoggedIn} to true in SharedPreferences
     *
     * @param context  context
     * @param username username
     * @param password password
     */
    public static void setUsernameAndPassword(Context context, String username, String password) {
        // Each key is written through its own editor and its own apply() call, so the three values
        // are queued as three separate writes rather than one.
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(PASSWORD_KEY, password).apply();
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(USERNAME_KEY, username).apply();
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(IS_USER_LOGGED_IN_KEY, true).apply();
    }

    /**
     * Sets password and username to empty String and flag {@code isUserLoggedIn} to false in SharedPreferences
     *
     * @param context context
     */
    public static void deleteUser(Context context) {
        // Clears the credentials by storing empty strings rather than removing the keys, so
        // getUsername and getPassword return "" either way, the same as their default.
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(PASSWORD_KEY, "").apply();
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(USERNAME_KEY, "").apply();
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(IS_USER_LOGGED_IN_KEY, false).apply();
    }

    public static String getPassword(Context context){
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(PASSWORD_KEY, "");
    }

    public static void setAutoLogin(Context context, boolean autoLogin){
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putBoolean(AUTO_LOGIN_KEY, autoLogin).apply();
    }

    public static boolean getAutoLogin(Context context){
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getBoolean(AUTO_LOGIN_KEY, false);
    }

    public static boolean isUserLoggedIn(Context context){
        // False both after deleteUser and when the key was never written.
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getBoolean(IS_USER_LOGGED_IN_KEY, false);
    }

    /**
     * Save synchronization date for a given layer of the current project
     *
     * @param layerName name of layer
     * @param syncDate  date, stored in format {@code DATE_FORMAT}
     * @param context   context
     */
    public static void saveSyncDateTimeForLayer(String layerName, Date syncDate, Context context) {
        // The key depends on whichever project AppProperties reports as current at call time, so
        // save, get and delete only meet the same entry while the current project is the same.
        String projectName = AppProperties.getInstance().getCurrentProjectName();
        // Formatting uses the device's default locale, so code parsing the stored string should
        // use the same pattern and locale.
        SimpleDateFormat formatter = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String sDate = formatter.format(syncDate);
        // The key is the project name, an underscore and the layer name, e.g. project "farm" and
        // layer "roads" give "farm_roads".
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().putString(projectName + "_" + layerName, sDate).apply();
    }

    /**
     * Retrieve synchronization date for a given layer
     *
     * @param context context
     * @param layerName name of layer
     * @return synchronization date in format {@code DATE_FORMAT}
     */
    public static String getSyncDateTimeForLayer(String layerName, Context context) {
        String projectName = AppProperties.getInstance().getCurrentProjectName();
        // Returns null, not "", when no date was saved for this project and layer, so callers can
        // tell an absent date from a stored one.
        return context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).getString(projectName + "_" + layerName, null);
    }

    /**
     * Delete synchronization date for a given layer
     *
     * @param context context
     * @param layerName name of layer
     */
    public static void deleteSyncDateForLayer(String layerName, Context context) {
        String projectName = AppProperties.getInstance().getCurrentProjectName();
        // Uses commit(), which writes synchronously on the calling thread, unlike the apply()
        // calls elsewhere in this class; its boolean success result is not used.
        context.getSharedPreferences(SAT_MONITOR_SETTINGS, Context.MODE_PRIVATE).edit().remove(projectName + "_" + layerName).commit();
    }

}
