/*
 * Pairs a column name with a typed filter value and carries it through a Parcel, so lists of them
 * fit in a Bundle.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The value of one attribute (its column) that an attribute filter keeps records by.
 */
public class AttributesFilterValues implements Parcelable {
    public final String columnName;
    public final String value;

    public AttributesFilterValues(String columnName, String value) {
        this.columnName = columnName;
        this.value = value;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Either string may be null; writeString stores null and readString returns it.
        dest.writeString(columnName);
        dest.writeString(value);
    }

    public static final Creator<AttributesFilterValues> CREATOR = new Creator<AttributesFilterValues>() {
        @Override
        public AttributesFilterValues createFromParcel(Parcel source) {
            // Reads columnName then value, the order writeToParcel writes them; Java evaluates
            // arguments left to right.
            return new AttributesFilterValues(source.readString(), source.readString());
        }

        @Override
        public AttributesFilterValues[] newArray(int size) {
            return new AttributesFilterValues[size];
        }
    };
}
