/*
 * A click listener for a threshold list. It reads the clicked GpsAlertValue from the adapter and
 * stores its value in the named private SharedPreferences under one key. It then clears the
 * field's error and shows the item's display text in the field.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

/**
 * Saves the threshold picked from the list: an Integer with putInt, a Float with putFloat.
 */
public class OnAlertValueSelected<T> implements AdapterView.OnItemClickListener {
    private final String prefsName;
    private final TextView input;
    private final String key;

    public OnAlertValueSelected(String prefsName, TextView input, String key) {
        this.prefsName = prefsName;
        this.input = input;
        this.key = key;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // This unchecked cast requires every item in the adapter to be a GpsAlertValue.
        GpsAlertValue<T> picked = (GpsAlertValue<T>) parent.getItemAtPosition(position);
        SharedPreferences.Editor editor = input.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        // Any value that is not a Float is cast to Integer, so the list's values must be Float or
        // Integer.
        if (picked.getValue() instanceof Float) {
            editor.putFloat(key, (Float) picked.getValue());
        } else {
            editor.putInt(key, (Integer) picked.getValue());
        }
        // apply writes in the background, so the field is updated without waiting for the disk.
        editor.apply();
        // A value picked from the list counts as valid, so any earlier error on the field is
        // removed.
        input.setError(null);
        input.setText(picked.getDisplayValue());
    }
}
