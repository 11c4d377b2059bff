/*
 * Immutable value of four strings describing an app release, set once in the constructor and read
 * back through getters; AppRelease keeps the instance registered at start.
 */
package pl.com.norveno.android.libs.commons.android;

/**
 * Identifies the released variant of the app, for example ("TMAP", "tMap", "regular", "release").
 */
public class AppReleaseVersion {
    private final String code;
    private final String name;
    private final String variant;
    private final String buildType;

    /**
     * Arguments are stored as given, nulls included, and no field changes afterwards.
     */
    public AppReleaseVersion(String code, String name, String variant, String buildType) {
        this.code = code;
        this.name = name;
        this.variant = variant;
        this.buildType = buildType;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    public String getBuildType() {
        return buildType;
    }
}
