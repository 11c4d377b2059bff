/*
 * Shows identification results as an expandable list, one group per found object, inside an alert
 * dialog with a close button. The objects arrive as a parcelable list in the arguments under
 * SEARCH_RESULT_KEY. They go to an adapter that reports a pick back through
 * onIdentifiedObjectPicked. A pick zooms the shared MapComponent to the object's geometry, redraws
 * the map and closes the dialog. Subclasses can change the adapter, the title and the
 * one-group-open behaviour through the three protected hooks.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.widget.ExpandableListView;

import com.vividsolutions.jts.geom.Envelope;

import java.util.ArrayList;

import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * The objects an identification found (argument "searchResultKey"), each with its attributes;
 * "show" zooms the map to the object.
 */
public class IdentifiedObjectsInfoDialog extends AppCompatDialogFragment implements IdentifiedObjectsAdapter.IdentifiedObjectsAdapterFeedback {
    public static final String SEARCH_RESULT_KEY = "searchResultKey";
    /**
     * Distance passed to zoomAround when the picked geometry is a single point, whose envelope has
     * no width and no height.
     */
    private static final double POINT_HALF_SIDE_METRES = 50;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ArrayList<IdentifiedGeometryObject> found = getArguments().getParcelableArrayList(SEARCH_RESULT_KEY);
        IdentifiedObjectsAdapter adapter = prepareObjectsAdapter();
        adapter.setObjects(found);
        final ExpandableListView list = new ExpandableListView(getActivity());
        list.setId(R.id.identification_results);
        list.setAdapter(adapter);
        for (int i = 0; i < found.size(); i++) {
            // A lone result is always expanded; with several, only those flagged open at start
            // are. The collapse listener is attached after this loop, so several flagged groups
            // all start open.
            if (found.get(i).isOpenedOnStart() || found.size() == 1) {
                list.expandGroup(i);
            }
        }
        if (expandOnlyOneAtTheTime()) {
            list.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int expanded) {
                    // Collapses every other group, so expanding group 2 of four closes groups 0, 1
                    // and 3.
                    for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
                        if (i != expanded) {
                            list.collapseGroup(i);
                        }
                    }
                }
            });
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getTitleStringId())
                .setView(list)
                .setNegativeButton(R.string.close, null)
                .create();
    }

    protected IdentifiedObjectsAdapter prepareObjectsAdapter() {
        return new IdentifiedObjectsAdapter(getActivity(), this);
    }

    protected Integer getTitleStringId() {
        return R.string.tool_identification;
    }

    protected boolean expandOnlyOneAtTheTime() {
        return true;
    }

    @Override
    public void onIdentifiedObjectPicked(IdentifiedGeometryObject object) {
        if (object.getGeometry() != null) {
            Envelope envelope = object.getGeometry().getEnvelopeInternal();
            try {
                // A point gives an envelope whose min and max are the same, e.g. both (500, 700),
                // so the map zooms around that corner instead of fitting an empty extent.
                if (envelope.getWidth() == 0 && envelope.getHeight() == 0) {
                    MapComponent.getInstance().zoomAround(new MapPoint(envelope.getMinX(), envelope.getMinY()), POINT_HALF_SIDE_METRES);
                } else {
                    MapComponent.getInstance().zoomToExtent(new MapExtent(envelope.getMinX(), envelope.getMinY(),
                            envelope.getMaxX(), envelope.getMaxY()));
                }
                MapComponent.getInstance().invalidateMapView();
            } catch (InvalidExtentException e) {
                return;
            }
        }
        dismiss();
    }
}
