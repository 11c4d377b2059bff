package pl.com.norveno.android.libs.mapdata.db;

import android.content.Context;

import pl.com.norveno.android.libs.mlas.R;

/**
 * The configurations the app's databases and screens are set up for; the app names its own in
 * the string resource init_config_type.
 */
public enum InitConfigType {
    TYPE_MLAS,
    TYPE_TMAP,
    TYPE_TMAP_GRID,
    TYPE_WAMBAF;

    public static InitConfigType getCurrentConfig(Context context) {
        return valueOf(context.getString(R.string.init_config_type));
    }
}
