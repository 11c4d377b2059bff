package pl.com.norveno.android.libs.commons.android;

/**
 * Holds the release version the app registered at start.
 */
public final class AppRelease {
    private static AppReleaseVersion version;

    private AppRelease() {
    }

    public static void registerVersion(AppReleaseVersion releaseVersion) {
        version = releaseVersion;
    }

    public static AppReleaseVersion getVersion() {
        return version;
    }
}
