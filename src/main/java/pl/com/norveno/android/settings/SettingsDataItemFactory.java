package pl.com.norveno.android.settings;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class SettingsDataItemFactory {
    private static SettingsDataItemFactory instance;

    public static void registerInstance(SettingsDataItemFactory factory) {
        instance = factory;
    }

    public static SettingsDataItemFactory getInstance() {
        return instance;
    }
}
