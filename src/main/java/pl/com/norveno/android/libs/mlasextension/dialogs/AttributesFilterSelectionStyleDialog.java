/*
 * Shows a plain alert dialog, not a fragment, that lists the predefined selection colours as
 * swatches. Tapping a swatch broadcasts "mapView:attributesFilterSelection" locally, with ACTION 4
 * and the chosen colour string under SELECTION_COLOR.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.commons.AttributesFilterSelectionStyle;

public class AttributesFilterSelectionStyleDialog {

	/**
	 * Builds and shows the dialog at once; the same context also sends the broadcast.
	 */
	public void show(Context context) {
		ColorArrayAdapter colorArrayAdapter = new ColorArrayAdapter(
				context,
				AttributesFilterSelectionStyle.SELECTION_COLORS);
		new AlertDialog.Builder(context)
				.setTitle(R.string.attributes_filter_selection_choose_style)
				.setAdapter(colorArrayAdapter, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent mapViewIntent = new Intent("mapView:attributesFilterSelection");
						mapViewIntent.putExtra("ACTION", 4);
						// getItem returns the same string the row was drawn from, so receivers get
						// the colour text as listed in SELECTION_COLORS, not a parsed int.
						mapViewIntent.putExtra("SELECTION_COLOR", colorArrayAdapter.getItem(which));

						LocalBroadcastManager.getInstance(context)
								.sendBroadcast(mapViewIntent);
					}
				})
				.setNeutralButton(R.string.close, null)
				.create()
				.show();
	}

	public static class ColorArrayAdapter extends ArrayAdapter<String> {
		private static final int resource = R.layout.attribute_filter_selection_style_item;

		private final LayoutInflater layoutInflater;

		public ColorArrayAdapter(@NonNull Context context, List<String> items) {
			// No text view id is given because getView is overridden, so the default text binding
			// is never used; the items are copied in with addAll.
			super(context, resource);
			layoutInflater = LayoutInflater.from(context);
			addAll(items);
		}

		@NonNull
		@Override
		public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = layoutInflater.inflate(resource, parent, false);
			}
			// Each item must be a string that Color.parseColor accepts, such as "#RRGGBB";
			// otherwise parseColor throws IllegalArgumentException while drawing the row. Recycled
			// rows are recoloured on every call.
			view.findViewById(R.id.style_fill_color_view).setBackgroundColor(Color.parseColor(this.getItem(position)));
			return view;
		}
	}
}
