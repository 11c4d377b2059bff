/*
 * Backs the settings list with rows kept in the order they were added. getView inflates either the
 * separator layout or the item layout and fills it from the row's SettingsAdapterItem. isEnabled
 * stops separators from being clicked, and getItemId gives each row's own id rather than its
 * position.
 */
package pl.com.norveno.android.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.R;

/**
 * The rows of the settings list; separators cannot be clicked.
 */
public class SettingsAdapter extends BaseAdapter {
    /**
     * Position in this list is the row's position in the view.
     */
    private final List<SettingsAdapterItem> items = new ArrayList<>();
    private final LayoutInflater inflater;

    public SettingsAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void addItem(SettingsAdapterItem item) {
        items.add(item);
        // Each addition makes the list redraw.
        notifyDataSetChanged();
    }

    public SettingsAdapterItem get(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's own id, so two items built with the same id report the same value.
        return items.get(position).getId();
    }

    @Override
    public boolean isEnabled(int position) {
        // A separator is disabled; every other type is enabled.
        return items.get(position).getType() != SettingsAdapterItem.TYPE_SEPARATOR;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SettingsAdapterItem item = items.get(position);
        // A separator shows only its title; it has no icon, description or checkbox.
        if (item.getType() == SettingsAdapterItem.TYPE_SEPARATOR) {
            View view = inflater.inflate(R.layout.settings_separator_item, parent, false);
            ((TextView) view.findViewById(R.id.settings_separator_item_title)).setText(item.getTitle());
            return view;
        }
        View view = inflater.inflate(R.layout.list_item_settings, parent, false);
        ImageView icon = view.findViewById(R.id.settings_item_icon);
        // A null icon resource leaves the image view as the layout sets it.
        if (item.getIconRes() != null) {
            icon.setImageResource(item.getIconRes());
        }
        ((TextView) view.findViewById(R.id.settings_item_title)).setText(item.getTitle());
        ((TextView) view.findViewById(R.id.settings_item_description)).setText(item.getDescription());
        CheckBox check = view.findViewById(R.id.settings_item_check);
        // The checkbox shows only for TYPE_CHECKBOX; every other non-separator type hides it.
        check.setVisibility(item.getType() == SettingsAdapterItem.TYPE_CHECKBOX ? View.VISIBLE : View.GONE);
        // A null checked value shows as unchecked.
        check.setChecked(Boolean.TRUE.equals(item.getChecked()));
        return view;
    }
}
