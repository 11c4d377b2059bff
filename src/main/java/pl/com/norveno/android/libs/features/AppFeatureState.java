/*
 * The two states a feature switch can report.
 */
package pl.com.norveno.android.libs.features;

public enum AppFeatureState {
    ENABLED,
    DISABLED
}
