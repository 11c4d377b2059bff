/*
 * Shows a titled list of attribute values in an alert dialog and reports the tapped value, with
 * the attribute index it was opened for, to the hosting activity. On first creation the values,
 * index and title come from the fragment arguments; after recreation they come from saved state.
 * onSaveInstanceState writes the same keys back, plus the first visible row. Tapping a row calls
 * the activity, which must implement AttributePickerListener, and then closes the dialog; the
 * Close button only dismisses it.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.norveno.android.libs.mlasextension.R;

public class AttributePickedDialog extends AppCompatDialogFragment {
    public static final String TAG = AttributePickedDialog.class.getSimpleName();
    public static final String KEY_ATTRIBUTES_INDEX = "attributesIndex";
    public static final String KEY_ATTRIBUTES_NAME = "attributesName";
    public static final String KEY_LIST_POSITION = "listPosition";
    /**
     * These keys serve both the arguments and the saved state, except KEY_LIST_POSITION, which is
     * only written to and read from saved state.
     */
    public static final String KEY_ATTR_VALUES = "attributeValues";

    /**
     * The same list object is handed to the adapter, so a clicked row position indexes straight
     * into this list.
     */
    private ArrayList<String> items;
    /**
     * Passed back unchanged to the listener so the caller can tell which attribute the picked
     * value belongs to.
     */
    private int attributesIntex;
    private String dialogTitle;
    private ListView itemsList;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The same inflater is handed to the adapter to build the rows.
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.attribute_items_layout, null);
        itemsList = v.findViewById(R.id.attribute_items_list);

        if (savedInstanceState != null) {
            items = savedInstanceState.getStringArrayList(KEY_ATTR_VALUES);
            this.attributesIntex = savedInstanceState.getInt(KEY_ATTRIBUTES_INDEX);
            this.dialogTitle = savedInstanceState.getString(KEY_ATTRIBUTES_NAME);
        } else {
            Bundle args = getArguments();
            // On first creation the arguments must exist and carry KEY_ATTR_VALUES; otherwise
            // items stays null and the adapter fails when it counts rows.
            items = args.getStringArrayList(KEY_ATTR_VALUES);
            attributesIntex = args.getInt(KEY_ATTRIBUTES_INDEX);
            dialogTitle = args.getString(KEY_ATTRIBUTES_NAME);
        }

        AttributesAdapter itemsAdapter = new AttributesAdapter(inflater, this.items);
        itemsList.setAdapter(itemsAdapter);
        // the saved position is taken once the list has its adapter
        if (savedInstanceState != null) {
            // Only the first visible row is restored, with a zero pixel offset: a list saved while
            // scrolled part way into row 4 reopens with row 4 flush at the top.
            this.itemsList.setSelectionFromTop(savedInstanceState.getInt(KEY_LIST_POSITION), 0);
        }

        // The cast throws ClassCastException if the host activity does not implement
        // AttributePickerListener; position maps directly into items because the adapter shows
        // that list in order.
        itemsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((AttributePickerListener) getActivity()).onFinishAttributePickerDialog(attributesIntex, items.get(position));
                AttributePickedDialog.this.getDialog().dismiss();
            }
        });
        return new AlertDialog.Builder(getActivity())
                .setView(v)
                .setTitle(dialogTitle)
                .setNeutralButton(R.string.close, null)
                .create();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(KEY_ATTR_VALUES, this.items);
        // The top visible row is stored as the scroll position that onCreateDialog restores;
        // itemsList must already be set by onCreateDialog.
        outState.putInt(KEY_LIST_POSITION, this.itemsList.getFirstVisiblePosition());
        outState.putInt(KEY_ATTRIBUTES_INDEX, this.attributesIntex);
        outState.putString(KEY_ATTRIBUTES_NAME, this.dialogTitle);
        super.onSaveInstanceState(outState);
    }

    /**
     * Builds one text row per string, and each row's id is its position.
     */
    private class AttributesAdapter extends BaseAdapter {
        private ArrayList<String> items;
        private LayoutInflater layoutInflater;

        public AttributesAdapter(LayoutInflater layoutInflater, ArrayList<String> items) {
            this.items = items;
            this.layoutInflater = layoutInflater;
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A recycled row carries its ViewHolder in the view tag, so only the text is rebound
            // instead of inflating and looking up the TextView again.
            if (view == null) {
                ViewHolder viewHolder = new ViewHolder();
                view = this.layoutInflater.inflate(R.layout.attribute_item_row, null);
                viewHolder.text = view.findViewById(R.id.attribute_item_row_text);
                viewHolder.text.setText(this.items.get(position));

                view.setTag(viewHolder);
            } else {
                ViewHolder viewHolder = (ViewHolder) view.getTag();
                viewHolder.text.setText(this.items.get(position));
            }
            return view;
        }

        @Override
        public long getItemId(int i) {
            // Because ids are positions, they stay stable only while the list itself does not
            // change.
            return i;
        }
    }

    public static class ViewHolder {
        public TextView text;
    }

    /**
     * The host activity implements this; it receives the index from the arguments and the tapped
     * string.
     */
    public interface AttributePickerListener {
        void onFinishAttributePickerDialog(int attributeIndex, String value);
    }

}
