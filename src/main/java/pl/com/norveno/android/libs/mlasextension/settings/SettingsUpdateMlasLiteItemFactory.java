package pl.com.norveno.android.libs.mlasextension.settings;

import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

public class SettingsUpdateMlasLiteItemFactory extends SettingsUpdateItemFactory {
    public static final SettingsUpdateMlasLiteItemFactory INSTANCE = new SettingsUpdateMlasLiteItemFactory();
}
