/*
 * One shared, stateless long-click listener that shows a view's content description as a short
 * toast.
 */
package pl.com.norveno.android.libs.commons.views;

import android.view.View;
import android.widget.Toast;

/**
 * A long press on a button tells what it does: its content description.
 */
public final class ShowContentDescriptoinOnLongClick implements View.OnLongClickListener {
    private static final ShowContentDescriptoinOnLongClick INSTANCE = new ShowContentDescriptoinOnLongClick();

    private ShowContentDescriptoinOnLongClick() {
    }

    public static ShowContentDescriptoinOnLongClick getInstance() {
        return INSTANCE;
    }

    @Override
    public boolean onLongClick(View view) {
        if (view.getContentDescription() == null) {
            // Returns false so that a view without a description keeps its normal long-click
            // handling.
            return false;
        }
        Toast.makeText(view.getContext(), view.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }
}
