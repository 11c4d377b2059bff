/*
 * Creates one shared instance of the base data settings item factory, adding nothing of its own.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import pl.com.norveno.android.settings.SettingsDataItemFactory;

public class SettingsDataMlasLiteItemFactory extends SettingsDataItemFactory {
    public static final SettingsDataMlasLiteItemFactory INSTANCE = new SettingsDataMlasLiteItemFactory();
}
