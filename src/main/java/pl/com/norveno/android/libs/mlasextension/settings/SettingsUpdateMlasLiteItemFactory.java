/*
 * Creates the app update entry of the settings list through a single shared instance, keyed by
 * SettingsActivity's update id.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * The app update item.
 */
public class SettingsUpdateMlasLiteItemFactory extends SettingsUpdateItemFactory {
    public static final SettingsUpdateMlasLiteItemFactory INSTANCE = new SettingsUpdateMlasLiteItemFactory();

    @Override
    public SettingsAdapterItem create(Context context) {
        return new SettingsAdapterItem(SettingsActivity.ID_UPDATE, SettingsAdapterItem.TYPE_ITEM, R.drawable.ic_update,
                context.getString(R.string.app_update_title), context.getString(R.string.settings_item_desc_update), null);
    }
}
