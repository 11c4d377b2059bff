package pl.com.norveno.android.libs.mlasextension.settings;

import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class SettingsMeasurementMlasItemFactory extends SettingsMeasurementItemFactory {
    public static final SettingsMeasurementMlasItemFactory INSTANCE = new SettingsMeasurementMlasItemFactory();
}
