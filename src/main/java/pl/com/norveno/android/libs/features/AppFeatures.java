package pl.com.norveno.android.libs.features;

import pl.com.norveno.android.libs.commons.android.AppRelease;
import pl.com.norveno.android.libs.commons.android.AppReleaseVersion;

/**
 * Feature switches of the registered release (AppRelease). The tMap release has every feature
 * this code offers; with no release registered they are off.
 */
public final class AppFeatures {
    private static final String TMAP_RELEASE = "TMAP";
    private static final AppFeatures INSTANCE = new AppFeatures();

    private AppFeatures() {
    }

    public static AppFeatures getInstance() {
        return INSTANCE;
    }

    private AppFeatureState stateForRelease() {
        AppReleaseVersion version = AppRelease.getVersion();
        return version != null && TMAP_RELEASE.equals(version.getCode())
                ? AppFeatureState.ENABLED : AppFeatureState.DISABLED;
    }

    public AppFeatureState stateOfAppUpdates() {
        return stateForRelease();
    }

    public AppFeatureState stateOfAdvancedGpsReceiver() {
        return stateForRelease();
    }

    public AppFeatureState stateOfProjectsManager() {
        return stateForRelease();
    }

    public AppFeatureState stateOfSurveys() {
        return stateForRelease();
    }
}
