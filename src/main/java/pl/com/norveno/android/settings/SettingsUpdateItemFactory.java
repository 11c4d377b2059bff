package pl.com.norveno.android.settings;

import android.content.Context;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class SettingsUpdateItemFactory {
    /**
     * Gives no update item.
     */
    public static final SettingsUpdateItemFactory DEFAULT_INSTANCE = new SettingsUpdateItemFactory() {
        @Override
        public SettingsAdapterItem create(Context context) {
            return null;
        }
    };

    private static SettingsUpdateItemFactory instance;

    public static void registerInstance(SettingsUpdateItemFactory factory) {
        instance = factory;
    }

    public static SettingsUpdateItemFactory getInstance() {
        return instance;
    }

    /**
     * The settings item, or null for none.
     */
    public abstract SettingsAdapterItem create(Context context);
}
