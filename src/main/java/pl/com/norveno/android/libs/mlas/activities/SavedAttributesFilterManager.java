/*
 * Persists a Bundle under a caller-chosen key in the private layer_attributes_filter preferences
 * by writing it to a Parcel, marshalling it and storing the bytes as Base64 text. load reverses
 * these steps and always returns a Bundle, and remove deletes the key.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.io.IOUtils;

public class SavedAttributesFilterManager {
    public static final String TAG = SavedAttributesFilterManager.class.getSimpleName();

    public static final String SHARED_PREFERENCES_NAME = "layer_attributes_filter";

    public static void save(String spKey,
                            @NonNull Bundle bundle,
                            Context context)
    {
        Parcel parcel = Parcel.obtain();
        String prefValue = null;
        // On IOException the error is logged, prefValue stays null and nothing is stored, so any
        // earlier value under spKey remains; finally recycles the Parcel in every case.
        try {
            try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
                bundle.writeToParcel(parcel, 0);
                IOUtils.write(parcel.marshall(), outputStream);
                // Flag 0 is Base64.DEFAULT, the same flag load decodes with.
                prefValue = Base64.encodeToString(outputStream.toByteArray(), 0);
            } catch (IOException e) {
                Log.e(TAG, e.toString(), e);
            }
        } finally {
            parcel.recycle();
        }

        if (prefValue != null) {
            SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(spKey, prefValue);
            editor.apply();
        }
    }

    @NonNull
    public static Bundle load(String spKey, Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing key yields the empty default, which skips decoding and ends in a new empty
        // Bundle.
        String prefValue = sharedPreferences.getString(spKey, "");
        Bundle bundle = null;
        if (prefValue != null && !prefValue.isEmpty()) {
            Parcel parcel = Parcel.obtain();
            try {
                // Malformed Base64 makes decode throw IllegalArgumentException, which is not
                // caught here; finally still recycles the Parcel.
                byte[] data = Base64.decode(prefValue, 0);
                parcel.unmarshall(data, 0, data.length);
                // unmarshall leaves the read position at the end, so it is reset to 0 before
                // readBundle.
                parcel.setDataPosition(0);
                // The class loader of AttributesFilterValues is what the Bundle uses to recreate
                // parcelable values of that class.
                Bundle parcelBundle = parcel.readBundle(AttributesFilterValues.class.getClassLoader());
                if (parcelBundle != null) {
                    bundle = parcelBundle;
                }
            } finally {
                parcel.recycle();
            }
        }
        if (null == bundle) {
            bundle = new Bundle();
        }
        return bundle;
    }

    public static void remove(String spKey, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
        editor.remove(spKey);
        // apply makes the removal visible to later reads at once while writing it to disk
        // asynchronously.
        editor.apply();
    }
}
