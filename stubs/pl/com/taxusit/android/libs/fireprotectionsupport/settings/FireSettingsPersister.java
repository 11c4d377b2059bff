/*
 * Replaces the settings of the fire protection support library, which no registry serves: whether the map shows the
 * fire tracking shortcut, kept in the library's preferences. The library's own settings screen, which turns it on,
 * is not part of this app.
 */
package pl.com.taxusit.android.libs.fireprotectionsupport.settings;

import android.content.Context;

public final class FireSettingsPersister {
    private static final String PREFERENCES = "fire_protection_settings";
    private static final String SHORTCUT_KEY = "fireShortcutEnabled";

    private FireSettingsPersister() {
    }

    public static boolean isFireShortcutEnabled(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(SHORTCUT_KEY, false);
    }
}
