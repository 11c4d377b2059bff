/*
 * Road identification dialog that plugs the road adapter, a road title and a non-exclusive
 * expansion setting into the shared info dialog.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsAdapter;
import pl.com.norveno.android.libs.mlasextension.dialogs.IdentifiedObjectsInfoDialog;

public class IdentifiedRoadInfoDialog extends IdentifiedObjectsInfoDialog {

    @Override
    protected IdentifiedObjectsAdapter prepareObjectsAdapter() {
        // The dialog passes itself as the adapter's feedback, so its base type must implement
        // IdentifiedObjectsAdapterFeedback for this to compile.
        return new IdentifiedRoadAdapter(getActivity(), this);
    }

    @Override
    protected Integer getTitleStringId() {
        return R.string.road_identification_tool_title;
    }

    @Override
    protected boolean expandOnlyOneAtTheTime() {
        return false;
    }


}
