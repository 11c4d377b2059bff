package pl.com.norveno.android.libs.mlasextension.settings;

import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;

public class SettingsExtLoginCredentialsItemFactory extends SettingsLoginCredentialsItemFactory {
    public static final SettingsExtLoginCredentialsItemFactory INSTANCE = new SettingsExtLoginCredentialsItemFactory();
}
