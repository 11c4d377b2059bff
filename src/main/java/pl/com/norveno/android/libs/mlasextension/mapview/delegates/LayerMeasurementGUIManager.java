/*
 * Shows the measurement dialogs and toasts for one MapViewExtended, using that view's fragment
 * manager and context. The survey tool dialog and the unfinished-measurement dialog share
 * DIALOG_TAG, and each first removes whatever fragment holds that tag, so at most one of them
 * stays attached; the insert-shape dialog uses its own tag. Commits use commitAllowingStateLoss,
 * which does not throw after the activity state was saved but may lose the transaction on restore.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.delegates;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.Toast;

import java.io.Serializable;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.InsertPolygonAreaDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.UnfinishedMeasurementDialog;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui.SurveyToolDialog;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewExtended;

public class LayerMeasurementGUIManager {
    /**
     * Shared tag: a dialog added under it replaces the previous one rather than stacking on top of
     * it.
     */
    private static final String DIALOG_TAG = "measurementDialog";

    private final MapViewExtended mapView;

    public LayerMeasurementGUIManager(MapViewExtended mapView){
        this.mapView = mapView;
    }

    public void showMeasurementLayerSelector() {
        SurveyToolDialog dialog = new SurveyToolDialog();

        // Here the removal and the addition are two separate transactions, each committed on its
        // own.
        Fragment prev = mapView.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (prev != null) {
            mapView.getFragmentManager().beginTransaction().remove(prev).commitAllowingStateLoss();
        }

        mapView.getFragmentManager().beginTransaction().add(dialog, DIALOG_TAG).commitAllowingStateLoss();
    }

    public void cantChangeLayer() {
        Toast.makeText(mapView.getContext(), mapView.getContext().getString(R.string.measurement_cant_change_layer_during_survey), Toast.LENGTH_LONG).show();
    }

    public void onNoMeasurementLayers() {
        Toast.makeText(mapView.getContext(), mapView.getContext().getString(R.string.measurement_export_settings_no_measurement_layers), Toast.LENGTH_LONG).show();
    }

    public void showUnfinishedMeasurementDialog() {
        FragmentManager fm = mapView.getFragmentManager();
        UnfinishedMeasurementDialog dialog = new UnfinishedMeasurementDialog();
        Bundle bundle = new Bundle();
        // The dialog receives true under the key "deleteFileStartTool", so this string must match
        // the key the dialog reads.
        bundle.putBoolean("deleteFileStartTool", true);
        dialog.setArguments(bundle);
        FragmentTransaction transaction = fm.beginTransaction();
        Fragment previous = fm.findFragmentByTag(DIALOG_TAG);
        if (previous != null) {
            transaction.remove(previous);
        }
        transaction.add(dialog, DIALOG_TAG);
        transaction.commitAllowingStateLoss();
    }

    public void showInsertShapeDialog(Serializable polygonType) {
        InsertPolygonAreaDialog insertPolygonAreaDialog = new InsertPolygonAreaDialog();
        Bundle bundle = new Bundle();
        // The caller's polygon type travels as a Serializable argument under "polygonTypeKey", so
        // it survives the fragment being recreated.
        bundle.putSerializable("polygonTypeKey", polygonType);
        insertPolygonAreaDialog.setArguments(bundle);
        insertPolygonAreaDialog.show(mapView.getFragmentManager(), InsertPolygonAreaDialog.TAG);
    }
}
