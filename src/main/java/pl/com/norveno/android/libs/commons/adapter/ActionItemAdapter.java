/*
 * Binds action items to the platform's dialog list row. Each row shows the item's title in its
 * text view, with the item's icon, scaled to a fixed square, to the left of the title.
 */
package pl.com.norveno.android.libs.commons.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Shows action items as rows with the icon, of the given size, left of the title.
 */
public class ActionItemAdapter extends ArrayAdapter<ActionItem> {
    private final int iconSize;

    public ActionItemAdapter(Context context, List<ActionItem> items, int iconSizeDimenRes, Object unused) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        // getDimension gives pixels as a float, and the cast drops the fraction, so 40.5 px
        // becomes 40.
        iconSize = (int) context.getResources().getDimension(iconSizeDimenRes);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ActionItem item = getItem(position);
        TextView text = view.findViewById(android.R.id.text1);
        text.setText(item.title != null ? item.title : getContext().getString(item.titleResource));
        Drawable icon = ContextCompat.getDrawable(getContext(), item.iconResource);
        // setCompoundDrawables draws with the bounds already set, so they must be set first; this
        // makes every icon a square of iconSize.
        icon.setBounds(0, 0, iconSize, iconSize);
        text.setCompoundDrawables(icon, null, null, null);
        // The gap is a quarter of the icon size, for example 12 px for a 48 px icon.
        text.setCompoundDrawablePadding(iconSize / 4);
        return view;
    }
}
