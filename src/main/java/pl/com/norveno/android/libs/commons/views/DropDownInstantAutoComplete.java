package pl.com.norveno.android.libs.commons.views;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * A drop-down list in the look of a text field: a tap opens the whole list at once, without
 * typing, and the text is only set by picking.
 */
public class DropDownInstantAutoComplete extends AppCompatAutoCompleteTextView {

    public DropDownInstantAutoComplete(Context context) {
        super(context);
        init();
    }

    public DropDownInstantAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DropDownInstantAutoComplete(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setKeyListener(null);
        setThreshold(0);
    }

    @Override
    public boolean enoughToFilter() {
        return true;
    }

    /**
     * The text shows the value picked; the list always offers every value.
     */
    @Override
    protected void performFiltering(CharSequence text, int keyCode) {
        super.performFiltering("", keyCode);
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
            showDropDown();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP && getAdapter() != null) {
            showDropDown();
        }
        return super.onTouchEvent(event);
    }
}
