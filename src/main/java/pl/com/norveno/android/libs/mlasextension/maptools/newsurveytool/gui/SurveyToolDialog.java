/*
 * Queries the measurement map layers when the dialog is built and offers them by name. A tap posts
 * a local broadcast naming the picked layer's data table. An empty result gives a message with
 * only an OK button. The hosting activity must be a TaxusOrmLiteActivity whose helper is a
 * MetaDatabaseHelper, because the query runs on that helper.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The survey layers of the map to survey on; the one picked starts the survey on it
 * ("mapView:startLayerMeasurement" with its table as "layerName"). Without any, it says so.
 */
public class SurveyToolDialog extends DialogFragment {

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<MapLayer> layers;
        try {
            // The generic cast cannot be checked at run time, hence the suppression. An activity
            // of another class fails here with a ClassCastException.
            layers = QueryHelper.getMeasurementMapLayers(((TaxusOrmLiteActivity<MetaDatabaseHelper>) getActivity()).getHelper());
        } catch (SQLException e) {
            // onCreateDialog cannot throw a checked exception, so a database failure escapes as an
            // unchecked one and no dialog is built.
            throw new IllegalStateException(e);
        }
        if (layers.isEmpty()) {
            return new AlertDialog.Builder(getActivity())
                    .setMessage(R.string.measurement_export_settings_no_measurement_layers)
                    .setNeutralButton(R.string.ok, null)
                    .create();
        }
        // names keeps the order of layers, so the index which of a tap points back at the same
        // layer.
        String[] names = new String[layers.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = layers.get(i).getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.survey_pick_layer)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The layer's data is cast to LayerVector, and its table name is sent, not
                        // the shown name.
                        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MapViewEventsExtended.ACTION_START_LAYER_MEASUREMENT)
                                .putExtra("layerName", ((LayerVector) layers.get(which).getLayer().getData()).getDataTableName()));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
