package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.text.method.DigitsKeyListener;
import android.util.AttributeSet;

/**
 * A drop-down of predefined numbers that also takes a number typed in.
 */
public class ValuePickerDropDown extends DropDownInstantAutoComplete {

    public ValuePickerDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setKeyListener(DigitsKeyListener.getInstance(false, false));
    }
}
