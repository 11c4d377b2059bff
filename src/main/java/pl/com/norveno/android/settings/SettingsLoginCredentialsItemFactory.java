package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class SettingsLoginCredentialsItemFactory {
    private static SettingsLoginCredentialsItemFactory instance;

    public static void registerInstance(SettingsLoginCredentialsItemFactory factory) {
        instance = factory;
    }

    public static SettingsLoginCredentialsItemFactory getInstance() {
        return instance;
    }

    /**
     * The settings item, or null for none.
     */
    public abstract SettingsAdapterItem create(Context context);
}
