package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

/**
 * How a surveyed point was taken: from a GPS fix (averaged over several fixes, or not), or placed
 * by hand on the map.
 */
public enum SurveyMethod {
    GPS,
    AVERAGING,
    MANUAL
}
