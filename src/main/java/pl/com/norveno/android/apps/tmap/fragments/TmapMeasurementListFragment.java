/*
 * Replaces the add-survey-layer-from-file action with a dialog that offers two sources: a new
 * layer from a file, or a layer from a project. Each row is an ActionItem with an icon and a
 * title. A tap looks up the item at the tapped row index and dispatches to the matching picker by
 * its title resource.
 */
package pl.com.norveno.android.apps.tmap.fragments;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.mlasextension.fragments.MeasurementListFragment;

public class TmapMeasurementListFragment extends MeasurementListFragment {
    @Override
    protected void addSurveyLayerFromFile() {
        // The manage state is set to NEW before the dialog opens, so either picker runs in that
        // state.
        state = SurveyManageState.NEW;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.map_menu_measures);
        // A null listener means the neutral button only dismisses the dialog.
        builder.setNeutralButton(R.string.close, null);
        final ArrayList<ActionItem> elements = new ArrayList<ActionItem>();
        elements.add(new ActionItem(R.drawable.ic_action_collection, R.string.measurement_drawer_add_new_from_file));
        elements.add(new ActionItem(R.drawable.project_icon, R.string.measurement_drawer_add_from_project));
        ActionItemAdapter adapter = new ActionItemAdapter(getActivity(), elements, R.dimen.map_button_size_forced_small, null);
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row index in the same order as elements, and matching on the title
                // resource rather than the index keeps dispatch correct if the rows are reordered.
                int value = elements.get(which).titleResource;
                if (value == R.string.measurement_drawer_add_from_project) {
                    showProjectPicker();
                } else if (value == R.string.measurement_drawer_add_new_from_file) {
                    showFilePicker(false);
                }
            }
        });
        builder.show();
    }
}
