/*
 * Holds one app version (its version code and name, an app code and an address) and passes it
 * between components as a Parcelable. Fields are written and read back in one fixed order, an int
 * and then three strings. For that reason, writeToParcel and the Parcel constructor must always
 * change together, or the fields will be read into the wrong places.
 */
package pl.com.norveno.android.libs.mlas.updates;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A version of the app: the installed one, sent to AppUpdateService with the address of the
 * update file, or the one that file offers, with the address of its apk.
 */
public class ApkVersion implements Parcelable {
    /**
     * Also serves as the intent extra key under which versions are passed to and from the update
     * service.
     */
    public static final String TAG = ApkVersion.class.getSimpleName();

    private final int versionCode;
    private final String versionName;
    private final String appCode;
    private final String url;

    public ApkVersion(int versionCode, String versionName, String appCode, String url) {
        this.versionCode = versionCode;
        this.versionName = versionName;
        this.appCode = appCode;
        this.url = url;
    }

    protected ApkVersion(Parcel in) {
        // Reads the fields in exactly the order that writeToParcel writes them.
        this(in.readInt(), in.readString(), in.readString(), in.readString());
    }

    public int getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(appCode);
        dest.writeString(url);
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so no content flags are set.
        return 0;
    }

    public static final Creator<ApkVersion> CREATOR = new Creator<ApkVersion>() {
        @Override
        public ApkVersion createFromParcel(Parcel in) {
            return new ApkVersion(in);
        }

        @Override
        public ApkVersion[] newArray(int size) {
            return new ApkVersion[size];
        }
    };
}
