package pl.com.norveno.android.gps;

/**
 * The GPS quality alert thresholds, kept in the SharedPreferences file PREFS_NAME. A threshold
 * holding NO_VALUE_INT or NO_VALUE_FLOAT is off.
 */
public final class GpsQualityProperties {
    public static final String PREFS_NAME = "pl.com.norveno.android.gps_quality";
    public static final int NO_VALUE_INT = -1;
    public static final float NO_VALUE_FLOAT = -1f;

    private GpsQualityProperties() {
    }
}
