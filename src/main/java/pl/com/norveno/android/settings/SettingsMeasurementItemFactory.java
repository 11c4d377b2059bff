package pl.com.norveno.android.settings;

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
}
