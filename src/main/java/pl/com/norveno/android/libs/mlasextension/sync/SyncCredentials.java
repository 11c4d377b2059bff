/*
 * Keeps the sync server's user name and password in a private SharedPreferences file that is
 * separate from AppProperties. The getters return an empty text when nothing has been saved.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The sign-in data of the project sync server.
 */
public final class SyncCredentials {
    /**
     * A file name of its own, so these values never mix with the app settings' keys.
     */
    private static final String PREFS_NAME = "pl.com.norveno.android.sync";
    private static final String USER_KEY = "user";
    private static final String PASSWORD_KEY = "password";

    private SyncCredentials() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getUser(Context context) {
        return prefs(context).getString(USER_KEY, "");
    }

    public static String getPassword(Context context) {
        return prefs(context).getString(PASSWORD_KEY, "");
    }

    public static void save(Context context, String user, String password) {
        // Both values go into one edit. apply writes it to disk in the background, but later reads
        // in this process already see the new values.
        prefs(context).edit().putString(USER_KEY, user).putString(PASSWORD_KEY, password).apply();
    }
}
