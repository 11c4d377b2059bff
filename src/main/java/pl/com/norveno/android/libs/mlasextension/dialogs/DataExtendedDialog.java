/*
 * Customises the inherited data dialog by answering its visibility hooks and replacing its export,
 * import and measurement-removal actions. The import and SILP options appear only when a boolean
 * argument enables them. Export and removal depend on MapComponent being initialised. Export opens
 * a server export dialog when DATA_EXPORT_EXPORT_TO_SERVER_KEY is true and otherwise falls back to
 * the inherited export. Both import paths start ExtendedImportDataActivity from the activity and
 * close this dialog.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.Toast;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.mapview.MapComponent;

public class DataExtendedDialog extends DataDialog {
	
	/**
	 * These are boolean argument keys; a missing bundle or a missing key counts as false.
	 */
	public static final String DATA_IMPORT_VISIBILITY_KEY = "dataImportVisibilityKey";
	public static final String DATA_EXPORT_EXPORT_TO_SERVER_KEY = "dataExportToServerKey";
	public static final String DATA_SILP_IMPORT_VISIBILITY_KEY = "dataSilpImportVisibilityKey";

	@Override
	protected boolean isImportOptionVisible() {
		Bundle args = this.getArguments();
		if (null != args && args.containsKey(DATA_IMPORT_VISIBILITY_KEY)) {
			return args.getBoolean(DATA_IMPORT_VISIBILITY_KEY);
		}
		return false;
	}

	@Override
	protected boolean isExportOptionVisible() {
		// This is the same check as isRemoveMeasurementsVisible, so these two options appear and
		// disappear together.
		return MapComponent.getInstance().isInitialized();
	}

	@Override
	protected boolean isSilpConfigVisible() {
		Bundle args = this.getArguments();
		if (null != args && args.containsKey(DATA_SILP_IMPORT_VISIBILITY_KEY)) {
			return args.getBoolean(DATA_SILP_IMPORT_VISIBILITY_KEY);
		}
		return false;
	}

	@Override
	protected boolean isRemoveMeasurementsVisible() {
		return MapComponent.getInstance().isInitialized();
	}

	@Override
	protected void showRemoveMeasurementsDialog() {
		if (isMeasurementInProgress()) {
			Toast.makeText(
					this.getActivity(),
					R.string.data_dialog_cannot_clear_measurement,
					Toast.LENGTH_LONG).show();;
		} else {
			FragmentManager fm = getActivity().getSupportFragmentManager();
			RemoveMeasurementsDialog rmDialog = new RemoveMeasurementsDialog();
			// The dialog is shown under RemoveMeasurementsDialog.TAG in the activity's fragment
			// manager, not this fragment's child manager.
			rmDialog.show(fm, RemoveMeasurementsDialog.TAG);
		}
	}

	@Override
	protected void showExportDataDialog() {
		if (isMeasurementInProgress()) {
			Toast.makeText(this.getActivity(), R.string.data_dialog_cannot_export_measurement, Toast.LENGTH_LONG).show();
		} else {
			Bundle args = this.getArguments();
			// All three conditions must hold; a missing bundle, a missing key or a false value
			// falls back to the inherited export.
			if (null != args && args.containsKey(DATA_EXPORT_EXPORT_TO_SERVER_KEY) && args.getBoolean(DATA_EXPORT_EXPORT_TO_SERVER_KEY)) {
				FragmentManager fm = getActivity().getSupportFragmentManager();
				MeasurementExportToServerDialog mdExportDialog = new MeasurementExportToServerDialog();
				mdExportDialog.show(fm, "EXPORT DATA");
			} else {
				super.showExportDataDialog();
			}
		}
	}

	@Override
	protected void showImportDataDialog() {
		Intent importIntent = new Intent(getActivity(), ExtendedImportDataActivity.class);
		// The activity, not the fragment, starts the import, so the result with request code 31339
		// goes to the activity's onActivityResult; both import methods use that code.
		this.getActivity().startActivityForResult(importIntent, 31339);
		this.getDialog().dismiss();
	}

	@Override
	protected void showImportDialogWithProject(String fileName, boolean onlyUpdate){
		Intent importIntent = new Intent(getActivity(), ExtendedImportDataActivity.class);

		// The chosen file name and the update-only flag are passed as the extras "selectedFile"
		// and "onlyUpdate".
		importIntent.putExtra("onlyUpdate", onlyUpdate);
		importIntent.putExtra("selectedFile", fileName);

		this.getActivity().startActivityForResult(importIntent, 31339);
		this.dismiss();
	}


	private boolean isMeasurementInProgress() {
		return false;
	}
}
