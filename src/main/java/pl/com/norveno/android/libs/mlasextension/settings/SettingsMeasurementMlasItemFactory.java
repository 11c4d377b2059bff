/*
 * Creates the settings list entry for survey defaults through a single shared instance, with an
 * item's type, a survey icon, and a title and description from this module's resources.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

/**
 * The survey item: how new survey points are taken by default.
 */
public class SettingsMeasurementMlasItemFactory extends SettingsMeasurementItemFactory {
    public static final SettingsMeasurementMlasItemFactory INSTANCE = new SettingsMeasurementMlasItemFactory();
    /**
     * Unlike the other entries here, the id is defined in this class and not taken from
     * SettingsActivity; it is the value the entry is built with.
     */
    public static final int ID_SURVEY = 22;

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(ID_SURVEY, SettingsAdapterItem.TYPE_ITEM, R.drawable.ic_survey,
                context.getString(R.string.settings_item_survey), context.getString(R.string.settings_item_desc_survey), null);
    }
}
