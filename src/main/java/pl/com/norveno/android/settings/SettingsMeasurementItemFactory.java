package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class SettingsMeasurementItemFactory {
    private static SettingsMeasurementItemFactory instance;

    public static void registerInstance(SettingsMeasurementItemFactory factory) {
        instance = factory;
    }

    public static SettingsMeasurementItemFactory getInstance() {
        return instance;
    }

    /**
     * The settings item, or null for none.
     */
    public abstract SettingsAdapterItem create(Context context);
}
