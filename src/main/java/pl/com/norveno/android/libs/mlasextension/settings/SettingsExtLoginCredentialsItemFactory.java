/*
 * Creates the settings list entry for the sync server's sign-in data through a single shared
 * instance. It has an item's type, a login icon, and a title and description from this module's
 * resources, and it uses SettingsActivity's login credentials id, so that screen's handling of
 * that id serves it.
 */
package pl.com.norveno.android.libs.mlasextension.settings;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;

/**
 * The item of the sign-in data of the project sync server.
 */
public class SettingsExtLoginCredentialsItemFactory extends SettingsLoginCredentialsItemFactory {
    public static final SettingsExtLoginCredentialsItemFactory INSTANCE = new SettingsExtLoginCredentialsItemFactory();

    @Override
    public SettingsAdapterItem create(Context context) {
        // The final argument is passed as null, as in the other item factories here.
        return new SettingsAdapterItem(SettingsActivity.ID_LOGIN_CREDENTIALS, SettingsAdapterItem.TYPE_ITEM, R.drawable.ic_login,
                context.getString(R.string.login_credentials_title), context.getString(R.string.settings_item_desc_login_credentials), null);
    }
}
