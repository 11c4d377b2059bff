/*
 * Adds a clear action to an AppCompat text field by watching for touches at its right edge.
 */
package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A text field that a tap on its right end empties.
 */
public class ClearableEditText extends AppCompatEditText {

    public ClearableEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The clear zone is a square as wide as the view is tall, just inside the right padding;
        // with width 400, padding 16 and height 48, it covers x > 336.
        if (event.getAction() == MotionEvent.ACTION_UP && getText().length() > 0
                && event.getX() > getWidth() - getPaddingRight() - getHeight()) {
            setText("");
            return true;
        }
        return super.onTouchEvent(event);
    }
}
