/*
 * Opens the PDF file given at construction as soon as the tool is attached to a map view. It does
 * this by adding an IntentPicker dialog fragment whose arguments carry the file's absolute path,
 * the PDF MIME type and a view flag. The other lifecycle overrides only log under the tag "t" and
 * defer to the base class, and the back-press override does nothing.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import android.os.Bundle;
import android.util.Log;

import java.io.File;

import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.mapview.MapView;
import pl.com.norveno.android.mapview.MapViewBase;
import pl.com.norveno.android.mapview.maptools.CustomMapToolBase;

public class SketchPdfTool extends CustomMapToolBase {

	private File pdf;

	public SketchPdfTool(File pdf) {
		super();
		this.pdf = pdf;
	}

	@Override
	public void attachMapView(MapViewBase mapView) {
		super.attachMapView(mapView);
		Log.d("t", "attachMapView");

		showPdf(mapView);			
	}

	@Override
	protected boolean invalidateMapView() {
		Log.d("t", "invalidateMapView");
		return super.invalidateMapView();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Log.d("t", "onRestoreInstanceState");
		
	}

	@Override
	protected void executeTool() {
		super.executeTool();

	}	
	
	private void showPdf(MapViewBase mapViewBase) {
		IntentPicker intentPicker = new IntentPicker();
		Bundle bundle = new Bundle();				
		bundle.putString("fileUriKey", pdf.getAbsolutePath());
		bundle.putString("fileMimePicker", "application/pdf");
		bundle.putBoolean("viewFile", true);
		intentPicker.setArguments(bundle);
		// A map view of another subclass makes this cast throw ClassCastException, while null
		// passes the cast and reaches the exception below.
		MapView mapView = (MapView)mapViewBase;
		if (mapView != null) {
			// commitAllowingStateLoss lets the dialog be added even after the hosting screen has
			// saved its state.
			mapView.getFragmentManager()
				.beginTransaction()
				.add(intentPicker, "intent_picker_dialog_fragment")
				.commitAllowingStateLoss();
		} else {
			throw new IllegalStateException("MapView cannot be null reference.");
		}
	}	
	
	@Override
	public void onBackPressed() {
	}
}
