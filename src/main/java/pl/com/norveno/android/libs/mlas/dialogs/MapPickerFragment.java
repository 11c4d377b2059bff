/*
 * A single-choice dialog listing the public maps read from the meta database, with the currently
 * selected map checked. Clicking a map stores its id and CRS in AppProperties, closes the dialog,
 * and tells the host activity when it implements OnMapPickedListener. Cancel changes nothing.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Chooses which of the open project's maps (private ones left out) the map screen shows. The
 * host activity hears of the choice when it implements OnMapPickedListener.
 */
public class MapPickerFragment extends DialogFragment {
    public static final String TAG = MapPickerFragment.class.getSimpleName();

    /**
     * Implemented by a host activity that wants to react to a new map choice; the choice is stored
     * in AppProperties before this is called.
     */
    public interface OnMapPickedListener {
        void onMapPicked(Map map);
    }

    /**
     * Whether the title names the open project rather than the choice.
     */
    protected boolean isProjectNameVisible() {
        return false;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<Map> maps = new ArrayList<>();
        // The helper taken from OpenHelperManager is released in the finally block, so it is
        // released even when the query throws.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(getActivity(), MetaDatabaseHelper.class);
        try {
            maps.addAll(QueryHelper.getPublicMaps(helper));
        } catch (SQLException e) {
            // A failed read is only logged, so the dialog opens with no rows.
            Log.e(TAG, "Cannot read the maps", e);
        } finally {
            OpenHelperManager.releaseHelper();
        }
        String[] names = new String[maps.size()];
        // -1 leaves no row checked, which happens when the stored selected map id matches none of
        // the listed maps.
        int checked = -1;
        for (int i = 0; i < names.length; i++) {
            names[i] = maps.get(i).getName();
            if (maps.get(i).getId() == AppProperties.getInstance().getSelectedMapId()) {
                checked = i;
            }
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(isProjectNameVisible() ? AppProperties.getInstance().getCurrentProjectName() : getString(R.string.map_layer_config_title))
                .setSingleChoiceItems(names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map map = maps.get(which);
                        // The id and the CRS of the chosen map are stored together before the
                        // dialog closes.
                        AppProperties.getInstance().setSelectedMapId(map.getId());
                        AppProperties.getInstance().setSelectedMapCrs(map.getCrs());
                        dismiss();
                        // If the host does not implement the listener, the choice is still stored
                        // but nothing is notified.
                        if (getActivity() instanceof OnMapPickedListener) {
                            ((OnMapPickedListener) getActivity()).onMapPicked(map);
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
