/*
 * Holds one project's listing data and carries it through a Parcel, so a list of projects can be
 * kept in a Bundle or passed in an Intent; only its size text can change after construction.
 */
package pl.com.norveno.android.libs.mapdata.projects;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * A project in the projects list. Its size is worked out later and kept as text.
 */
public class ProjectItem implements Parcelable {
    public final String name;
    public final int epsg;
    public final long lastModificationTime;
    public final File directory;
    public final boolean isValid;
    public final boolean isVersionValid;
    /**
     * Set at construction and replaced later through setProjectSize, for example once a background
     * size calculation ends.
     */
    private String projectSize;

    public ProjectItem(String name, int epsg, long lastModificationTime, File directory, String projectSize,
                       boolean isValid, boolean isVersionValid) {
        this.name = name;
        this.epsg = epsg;
        this.lastModificationTime = lastModificationTime;
        this.directory = directory;
        this.projectSize = projectSize;
        this.isValid = isValid;
        this.isVersionValid = isVersionValid;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; Java evaluates arguments
     * left to right, so each read takes the next value, and a boolean comes back true only for 1.
     */
    protected ProjectItem(Parcel in) {
        this(in.readString(), in.readInt(), in.readLong(), new File(in.readString()), in.readString(),
                in.readInt() == 1, in.readInt() == 1);
    }

    public String getProjectSize() {
        return projectSize;
    }

    public void setProjectSize(String projectSize) {
        this.projectSize = projectSize;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(epsg);
        dest.writeLong(lastModificationTime);
        // The directory travels as its path, so it must not be null here; the reading constructor
        // rebuilds a File from that path.
        dest.writeString(directory.getPath());
        dest.writeString(projectSize);
        dest.writeInt(isValid ? 1 : 0);
        dest.writeInt(isVersionValid ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ProjectItem> CREATOR = new Creator<ProjectItem>() {
        @Override
        public ProjectItem createFromParcel(Parcel in) {
            return new ProjectItem(in);
        }

        @Override
        public ProjectItem[] newArray(int size) {
            return new ProjectItem[size];
        }
    };
}
