package pl.com.norveno.android.settings;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class SettingsUpdateItemFactory {
    public static final SettingsUpdateItemFactory DEFAULT_INSTANCE = new SettingsUpdateItemFactory() {
    };

    private static SettingsUpdateItemFactory instance;

    public static void registerInstance(SettingsUpdateItemFactory factory) {
        instance = factory;
    }

    public static SettingsUpdateItemFactory getInstance() {
        return instance;
    }
}
