/*
 * Confirms and carries out the deletion of a vector map layer whose id is passed as an argument.
 * onCreate loads the layer through the host MLasMainActivity's database helper and records whether
 * a record selection is active on the layer's data table. That flag picks the confirmation text
 * and decides whether selection data is cleared afterwards. Confirming swaps the dialog to a
 * progress view and runs DeleteLayerTask, which removes multimedia, the layer and its sync date in
 * the background, then removes this fragment by DIALOG_TAG and has the activity refresh. The layer
 * id and an in-progress flag survive recreation through saved state.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.sql.SQLException;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.LayerRemover;
import pl.com.norveno.android.amldata.RecordSelectionServiceFactory;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaRemover;
import pl.com.norveno.android.settings.SatMonitorPersister;

public class DeleteMeasurementLayerFragment extends AppCompatDialogFragment implements DialogInterface.OnClickListener {
	/**
	 * The task finds this fragment by this tag to remove it, so the fragment must be shown under
	 * DIALOG_TAG or it stays open after deletion.
	 */
	public static final String DIALOG_TAG = "deleteMeasurementFragment";
	public static final String MAP_LAYER_ID_PARAM = "mapLayerId";
	/**
	 * This key is used only in saved state; it lets a recreated dialog open straight on the
	 * progress view.
	 */
	private static final String IS_DURING_DELETE_PARAM = "isDuringDelete";

	private MapLayer mapLayer;
	private boolean isSelectionActive;
	private View confirmationFrame;
	private View progressFrame;
	private boolean isDuringDelete;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final int mapLayerId;
		if (savedInstanceState == null) {
			// -1 is also the missing-value default, so an argument of -1 is rejected the same way
			// as no argument.
			if (getArguments() == null || -1 == getArguments().getInt(MAP_LAYER_ID_PARAM, -1)) {
				throw new IllegalStateException("Map layer id param is required");
			}
			mapLayerId = getArguments().getInt(MAP_LAYER_ID_PARAM, -1);
		} else {
			// On recreation the id comes only from saved state; the arguments are not read again.
			mapLayerId = savedInstanceState.getInt(MAP_LAYER_ID_PARAM);
			isDuringDelete = savedInstanceState.getBoolean(IS_DURING_DELETE_PARAM, false);
		}
		try {
			// The host must be MLasMainActivity, or the cast throws ClassCastException.
			MetaDatabaseHelper helper = ((MLasMainActivity) getActivity()).getHelper();
			// The id must exist, because queryForId returns null for an unknown id and getLayer is
			// then called on the result.
			mapLayer = helper.getDaoFor(MapLayer.class).queryForId(mapLayerId);
			Layer layer = mapLayer.getLayer();
			// This call fills the layer's data so getData can be cast to LayerVector; only vector
			// layers are handled.
			QueryHelper.getLayerData(helper, layer);
			LayerVector layerVector = (LayerVector) layer.getData();
			// This is evaluated once here; the same value drives the confirmation message and the
			// clean-up after deletion.
			isSelectionActive = RecordSelectionServiceFactory.getInstance().getService().isSelectionActive(layerVector.getDataTableName());
		} catch (SQLException ex) {
			// Any database error while loading makes the fragment's creation fail with
			// IllegalStateException.
			throw new IllegalStateException("Cannot access database to retrieve map layer");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Relies on mapLayer having been loaded in onCreate.
		outState.putInt(MAP_LAYER_ID_PARAM, mapLayer.getId());
		outState.putBoolean(IS_DURING_DELETE_PARAM, isDuringDelete);
		super.onSaveInstanceState(outState);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.remove_measurement_title);
		View fragmentView = getActivity().getLayoutInflater().inflate(R.layout.dialog_delete_measurement_layer, null);
		confirmationFrame = fragmentView.findViewById(R.id.confirmation_frame);
		progressFrame = fragmentView.findViewById(R.id.progress_frame);
		TextView tvDeleteLayer = fragmentView.findViewById(R.id.deleting_layer_text);
		// The progress text is filled in even while hidden, so it is ready when showDeleteProgress
		// switches frames.
		tvDeleteLayer.setText(getString(R.string.removing_layer_msg) + " " + mapLayer.getName());
		// A restored dialog whose deletion had already started shows the progress frame instead of
		// the question.
		if (isDuringDelete) {
			showDeleteProgress();
		}
		// With a selection active, the selection-specific format is used; either format takes the
		// layer name as its single argument, and the result is rendered as HTML.
		String confirmMessageFormat = getString(isSelectionActive ? R.string.confirm_measurement_delete_selection_active : R.string.confirm_measurement_delete);
		String confirmMessage = String.format(confirmMessageFormat, mapLayer.getName());
		((TextView) fragmentView.findViewById(R.id.confirmation_msg)).setText(Html.fromHtml(confirmMessage));
		builder.setPositiveButton(R.string.remove, this);
		builder.setNegativeButton(R.string.cancel, this);

		builder.setView(fragmentView);
		final AlertDialog dialog = builder.create();
		// The positive button keeps the dialog open, so it shows the progress until the task
		// removes it; the button goes, so the deletion starts once.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface shown) {
				dialog.getButton(Dialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View button) {
						button.setVisibility(View.GONE);
						// Sends the tap to the shared onClick with BUTTON_POSITIVE, which bypasses
						// the builder's automatic dismissal.
						DeleteMeasurementLayerFragment.this.onClick(dialog, Dialog.BUTTON_POSITIVE);
					}
				});
			}
		});
		return dialog;
	}

	private void showDeleteProgress() {
		confirmationFrame.setVisibility(View.GONE);
		progressFrame.setVisibility(View.VISIBLE);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel dismisses the fragment; any other button value does nothing.
		if (Dialog.BUTTON_NEGATIVE == which) {
			this.dismiss();
		} else if (Dialog.BUTTON_POSITIVE == which) {
			// The flag is set before the task starts, so a state save during deletion records it.
			isDuringDelete = true;
			showDeleteProgress();
			// The task holds the activity rather than the fragment, and it finds the fragment by
			// tag when it finishes.
			new DeleteLayerTask((MLasMainActivity) getActivity(), isSelectionActive)
					.execute(mapLayer);
		}
	}


	/**
	 * Runs the deletion off the UI thread and makes every UI and activity update in onPostExecute
	 * on the main thread.
	 */
	private static class DeleteLayerTask extends AsyncTask<MapLayer, Void, Boolean> {
		private final MLasMainActivity activity;
		private final boolean isSelectionActive;

		public DeleteLayerTask(MLasMainActivity activity, boolean isSelectionActive) {
			this.activity = activity;
			this.isSelectionActive = isSelectionActive;
		}

		@Override
		protected void onPreExecute() {
			// Keeps the orientation fixed while layer data is removed, from the start.
			ScreenOrientationHelper.lockScreenOrientation(activity);
		}

		@Override
		protected void onPostExecute(Boolean deleteSuccess) {
			// A failure only shows a toast; the fragment is still removed and the activity is
			// still refreshed below.
			if (!deleteSuccess) {
				Toast.makeText(activity, R.string.error_removing_layer, Toast.LENGTH_SHORT).show();
			}
			Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG);
			if (fragment != null) {
				// The fragment is removed through a transaction because the task has no direct
				// reference to it.
				activity.getSupportFragmentManager().beginTransaction().remove(fragment).commit();
			}
			// Pairs with the lock in onPreExecute. It runs on both success and failure.
			ScreenOrientationHelper.unlockScreenOrientation(activity);
			// Uses the selection flag captured when the fragment was created, not a fresh check.
			if (isSelectionActive) {
				activity.clearSelectionData();
			}
			activity.reloadTopLayers();
			activity.onLayerDeleted();
		}

		@Override
		protected Boolean doInBackground(MapLayer... mapLayers) {
			// Only the first layer passed to execute is deleted.
			MapLayer mapLayer = mapLayers[0];
			LayerRemover remover = new LayerRemover();
			try {
				Layer layer = mapLayer.getLayer();
				QueryHelper.getLayerData(activity.getHelper(), layer);
				String dataTableName = ((LayerVector) layer.getData()).getDataTableName();
				// The steps run in order: multimedia for the data table, then the layer itself,
				// then its stored sync date. An SQLException at any step leaves the earlier steps
				// done and reports false.
				MultimediaRemover.removeAllMultimedia(AMLDatabase.getInstance(), activity.getHelper(), dataTableName);
				remover.removeVectorLayer(activity.getHelper(), mapLayer, true);
				// The stored sync date is keyed by the layer's data table name.
				SatMonitorPersister.deleteSyncDateForLayer(((LayerVector) layer.getData()).getDataTableName(), activity);
			} catch (SQLException ex) {
				return false;
			}
			return true;
		}
	}

}
