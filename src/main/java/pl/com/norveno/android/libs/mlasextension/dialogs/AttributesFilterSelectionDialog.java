/*
 * Builds a four-row action menu with icons for a filter selection and turns the tapped row into a
 * local broadcast with the action "mapView:attributesFilterSelection". Rows 0 to 2 put an "ACTION"
 * extra of 1 to 3 on the broadcast. Row 3 instead opens AttributesFilterSelectionStyleDialog,
 * which sends its own broadcast. Receivers must be registered with LocalBroadcastManager in the
 * same process to see these intents.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mlasextension.R;

public class AttributesFilterSelectionDialog extends DialogFragment {

	public static final String TAG = AttributesFilterSelectionDialog.class.getSimpleName();

	@NonNull
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The order of this list fixes the which value seen in the click handler, so reordering
		// these items changes the action each row sends.
		List<ActionItem> actionItemList = Arrays.asList(
				new ActionItem(R.drawable.forestinfo_resulttable_on,
						this.getContext().getString(R.string.subarea_info_search_option_show_table)),
				new ActionItem(R.drawable.zoom_to_selection,
						this.getContext().getString(R.string.subarea_info_search_option_show_selection)),
				new ActionItem(R.drawable.remove_selection,
						this.getContext().getString(R.string.subarea_info_search_option_remove_selection)),
				new ActionItem(R.drawable.layer_style,
						this.getContext().getString(R.string.attributes_filter_selection_edit_style))
		);
		ActionItemAdapter actionsAdapter = new ActionItemAdapter(this.getContext(),
				actionItemList,
				R.dimen.map_button_size_forced_small,
				null);
		return new AlertDialog.Builder(this.getContext())
				.setTitle(R.string.attributes_filter_selection_title)
				.setAdapter(actionsAdapter, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent mapViewIntent = new Intent("mapView:attributesFilterSelection");
						int action;
						// The row position is translated to an action code; for example, tapping
						// the second row gives which 1, so the broadcast carries ACTION 2.
						switch (which) {
							case 0:
								action = 1;
								break;
							case 1:
								action = 2;
								break;
							case 2:
								action = 3;
								break;
							case 3:
								// This branch returns before the broadcast, so the style row sends
								// nothing from this dialog; the style dialog is built with this
								// fragment's context.
								new AttributesFilterSelectionStyleDialog().show(AttributesFilterSelectionDialog.this.getContext());
								return;
							default:
								// Any position beyond the four rows would broadcast ACTION -1.
								action = -1;
						}
						mapViewIntent.putExtra("ACTION", action);

						LocalBroadcastManager.getInstance(AttributesFilterSelectionDialog.this.getContext()).sendBroadcast(mapViewIntent);
					}
				}).setNeutralButton(R.string.close, null).create();

	}

}
