/*
 * Specialises the shared identified-objects adapter for road results by supplying the two row
 * layouts it inflates; construction and all other behaviour come from the base class.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import android.content.Context;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsAdapter;

public class IdentifiedRoadAdapter extends IdentifiedObjectsAdapter {

    public IdentifiedRoadAdapter(Context context, IdentifiedObjectsAdapterFeedback feedback) {
        super(context, feedback);
    }

    /**
     * Group headers and child rows each get their own road-specific layout resource.
     */
    @Override
    protected Integer getGroupRowViewRes() {
        return R.layout.identification_road_group_row;
    }

    @Override
    protected Integer getChildViewRes() {
        return R.layout.identification_road_child_row;
    }

}
