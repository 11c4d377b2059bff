package pl.com.norveno.android.libs.mlas.activities.utils;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import java.util.List;

/**
 * Lists threshold values and remembers the one in force. It never filters, so the whole list
 * shows whatever the field holds.
 */
public class PredefinedValuesAdapter<T> extends ArrayAdapter<GpsAlertValue<T>> {
    private T selectedValue;

    public PredefinedValuesAdapter(Context context, List<GpsAlertValue<T>> values) {
        super(context, android.R.layout.simple_dropdown_item_1line, values);
    }

    public void setSelectedValue(T value) {
        selectedValue = value;
    }

    /**
     * The list's text for the value in force, or the value itself when the list lacks it.
     */
    public String getDisplayValueForSelectedValue() {
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).getValue().equals(selectedValue)) {
                return getItem(i).getDisplayValue();
            }
        }
        return String.valueOf(selectedValue);
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                results.count = getCount();
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                notifyDataSetChanged();
            }
        };
    }
}
