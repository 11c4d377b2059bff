/*
 * Builds a dialog with a decimal number field for the area and a spinner of polygon shapes. The
 * spinner preselects the shape passed under "polygonTypeKey" in the arguments, or the first one.
 * On OK the field is parsed and a local broadcast goes out with the area under
 * "predefinedPolygonArea" and the chosen GeometryShape under "polygonTypeKey". Cancel sends
 * nothing.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.manual.GeometryShape;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Asks the area (square metres) and shape of a polygon for the survey to place, and hands them
 * to the survey tool ("mapView:insertPolygonWithArea"); an area that is no number is sent as -1.
 */
public class InsertPolygonAreaDialog extends DialogFragment {
    public static final String TAG = InsertPolygonAreaDialog.class.getSimpleName();

    /**
     * The tool that takes the polygon.
     */
    public interface PolygonAreaFeedback {
        void onNewPolygonArea(GeometryShape shape, double area);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText area = new EditText(getActivity());
        area.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        area.setHint(R.string.survey_polygon_area_hint);
        final Spinner shape = new Spinner(getActivity());
        // Spinner positions double as GeometryShape ordinals, both when preselecting and when
        // sending, so the entries of this string array must stay in the enum's order and count.
        shape.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_dropdown_item,
                getResources().getStringArray(R.array.survey_polygon_shapes)));
        GeometryShape given = getArguments() == null ? null : (GeometryShape) getArguments().getSerializable("polygonTypeKey");
        // A shape with ordinal 2 selects the third spinner entry; no arguments or no shape selects
        // entry 0.
        shape.setSelection(given == null ? 0 : given.ordinal());
        LinearLayout content = new LinearLayout(getActivity());
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(area);
        content.addView(shape);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.survey_polygon_area)
                .setView(content)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        double value;
                        try {
                            // An empty or partial entry such as "." throws and falls back to -1;
                            // "12.5" is sent as 12.5.
                            value = Double.parseDouble(area.getText().toString());
                        } catch (NumberFormatException e) {
                            value = -1;
                        }
                        // The extras are read by whoever listens for this action on the map's
                        // local broadcast manager, so their keys must match that receiver's.
                        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MapViewEventsExtended.ACTION_INSERT_POLYGON_WITH_AREA)
                                .putExtra("predefinedPolygonArea", value)
                                .putExtra("polygonTypeKey", GeometryShape.values()[shape.getSelectedItemPosition()]));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
