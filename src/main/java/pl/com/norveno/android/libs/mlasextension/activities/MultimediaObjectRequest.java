/*
 * Carries a multimedia request between Android components as a Parcelable. The target file Uri and
 * the column name are written to a parcel, and CREATOR rebuilds the request from them in the same
 * order.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * A photo, film or recording asked of another app: the file it is to be written to and the
 * attribute (column) it belongs to.
 */
public class MultimediaObjectRequest implements Parcelable {
    public final Uri multimediaRequestUri;
    public final String multimediaColumn;

    public MultimediaObjectRequest(Uri multimediaRequestUri, String multimediaColumn) {
        this.multimediaRequestUri = multimediaRequestUri;
        this.multimediaColumn = multimediaColumn;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order, Uri first and column second, must match the read order in
        // createFromParcel. If either side changes alone, the column string is handed to the Uri
        // reader.
        dest.writeParcelable(multimediaRequestUri, flags);
        dest.writeString(multimediaColumn);
    }

    public static final Creator<MultimediaObjectRequest> CREATOR = new Creator<MultimediaObjectRequest>() {
        @Override
        public MultimediaObjectRequest createFromParcel(Parcel in) {
            return new MultimediaObjectRequest(in.<Uri>readParcelable(Uri.class.getClassLoader()), in.readString());
        }

        @Override
        public MultimediaObjectRequest[] newArray(int size) {
            return new MultimediaObjectRequest[size];
        }
    };
}
