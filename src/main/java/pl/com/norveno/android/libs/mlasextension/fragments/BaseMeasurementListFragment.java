/*
 * Abstract base for list fragments hosted by MLasMainActivity or a subclass. onAttach stores the
 * host so later calls can reach its map. onActivityResult handles results from activities the
 * fragment started: some reload the top map layers, and one zooms to an extent sent back in the
 * "zoomExtent" extra and then toggles the drawer. Subclasses supply layer loading and layer
 * selection.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.Toast;

import pl.com.norveno.android.exceptions.InvalidExtentException;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mlas.activities.MLasMainActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MeasurementRecordsActivity;

public abstract class BaseMeasurementListFragment extends Fragment {
    protected static final String TAG = BaseMeasurementListFragment.class.getSimpleName();

    protected MLasMainActivity activity;

    public static final int ADD_LAYER_REQUEST = 4242;
    protected static final int MEASURE_LAYER_EDITOR_REQUEST = 456;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A wrong host fails here, at attach time, with a clear message instead of a
            // ClassCastException when the field is first used.
            this.activity = (MLasMainActivity) activity;
        } catch (ClassCastException e) {
            throw new IllegalStateException(TAG + " must be attached to " + MLasMainActivity.class.getSimpleName() + " or subclass");
        }
    }

    /**
     * Loads map layers.
     */
    public abstract void loadLayers();

    /**
     * Set selected layer
     *
     * @param selectedLayerId id of layer or null for no-selection
     */
    public abstract void setSelectedLayerId(Integer selectedLayerId);

    protected void reloadMap() {
        activity.reloadTopLayers();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Both request codes fall through to the same handling. Only RESULT_OK reloads the
            // layers, so a cancelled editor or add dialog leaves the map as it was.
            case MEASURE_LAYER_EDITOR_REQUEST:
            case ADD_LAYER_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    activity.reloadTopLayers();
                }
                break;
            case 10258:
                // RESULT_ZOOM_TO_RECORD signals that a record was selected and its extent should be shown
                if (resultCode == MeasurementRecordsActivity.RESULT_ZOOM_TO_RECORD) {
                    try {
                        // This needs data to be non-null and to carry a MapExtent under
                        // "zoomExtent". It also casts the host to MLasExtendedMainActivity. If
                        // zoomExtent throws InvalidExtentException, the drawer is not toggled and
                        // only the toast is shown.
                        activity.getMapComponent().zoomToExtent(
                                (MapExtent) data.getParcelableExtra("zoomExtent")
                        );
                        ((MLasExtendedMainActivity) activity).toggleDrawer();
                    } catch (final InvalidExtentException e1) {
                        Toast.makeText(getActivity(), getString(R.string.invalid_extent), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            case 48235:
                if (resultCode == Activity.RESULT_OK) {
                    // This goes through the protected reloadMap rather than calling
                    // reloadTopLayers directly, so a subclass override of reloadMap applies to
                    // this result.
                    reloadMap();
                }
                break;

        }
    }
}
