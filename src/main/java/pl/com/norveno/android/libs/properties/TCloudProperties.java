package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The settings of the tCloud services: the id of the private map that shows tCloud's OSM
 * previews, -1 while it is not known.
 */
public final class TCloudProperties {
    private static final String PREFERENCES_NAME = "tcloud";
    private static final String OSM_MAP_ID_KEY = "osmMapId";

    private TCloudProperties() {
    }

    public static int getOSMMapId(Context context) {
        return prefs(context).getInt(OSM_MAP_ID_KEY, -1);
    }

    public static void setOSMMapId(Context context, int mapId) {
        prefs(context).edit().putInt(OSM_MAP_ID_KEY, mapId).commit();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
