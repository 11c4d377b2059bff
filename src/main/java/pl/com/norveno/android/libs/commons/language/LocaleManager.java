package pl.com.norveno.android.libs.commons.language;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Keeps the language chosen in the app and wraps contexts so their resources use it. The choice
 * is stored apart from the other settings because attachBaseContext runs before they are loaded.
 */
public class LocaleManager {
    private static final String PREFS_NAME = "pl.com.norveno.android.libs.commons.language";
    private static final String LANGUAGE_KEY = "language";

    protected LocaleManager() {
    }

    /**
     * The stored language code, or the device's language when none was chosen.
     */
    public static String getLanguage(Context context) {
        return getPrefs(context).getString(LANGUAGE_KEY, Locale.getDefault().getLanguage());
    }

    public static void setLanguage(Context context, String language) {
        getPrefs(context).edit().putString(LANGUAGE_KEY, language).commit();
    }

    public static Context updateResources(Context context) {
        Locale locale = new Locale(getLanguage(context));
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        config.setLocale(locale);
        return context.createConfigurationContext(config);
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
