/*
 * A TextWatcher that checks the field after every edit. Whole numbers inside the inclusive range
 * [min, max] are stored with putInt in the named private SharedPreferences, and the field's error
 * is cleared. Any other text sets the error and leaves the stored value as it was.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

/**
 * Saves a whole number typed into the field when it lies in [min, max]; otherwise the field shows
 * the error and nothing is saved.
 */
public class OnAlertValueTyped implements TextWatcher {
    private final TextView input;
    private final String prefsName;
    private final String key;
    private final int min;
    private final int max;
    /**
     * String resource id of the message shown as the field's error.
     */
    private final int errorRes;

    public OnAlertValueTyped(TextView input, String prefsName, String key, int min, int max, int errorRes) {
        this.input = input;
        this.prefsName = prefsName;
        this.key = key;
        this.min = min;
        this.max = max;
        this.errorRes = errorRes;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int value;
        try {
            value = Integer.parseInt(s.toString().trim());
        } catch (NumberFormatException e) {
            // Empty or non-numeric text becomes min - 1, one below the range, so it takes the same
            // error path as an out-of-range number. For example, with min 1 such text becomes 0.
            value = min - 1;
        }
        // Both bounds are inclusive. With min 1 and max 60, the value 60 is saved and 61 is
        // rejected.
        if (value < min || value > max) {
            input.setError(input.getContext().getString(errorRes));
            // Returning here skips the write, so the preference keeps its last valid value.
            return;
        }
        input.setError(null);
        input.getContext().getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putInt(key, value).apply();
    }
}
