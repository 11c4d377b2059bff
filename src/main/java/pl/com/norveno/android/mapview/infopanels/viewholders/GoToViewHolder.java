/*
 * Shows azimuth and distance from a GoToInfoModel in an expandable info panel. The two text views
 * are filled on bind only while the panel is expanded, after the base class has set the title,
 * arrow and detail visibility.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.GoToInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class GoToViewHolder extends InfoViewHolder {

    public TextView gotoAzimuth;
    public TextView gotoDistance;

    /**
     * The cast runs only when expanded and throws ClassCastException for any other model.
     * Collapsed panels keep stale text, hidden with the details.
     */
    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        if (isExpanded) {
            gotoAzimuth.setText(((GoToInfoModel) infoModel).getAzimuth());
            gotoDistance.setText(((GoToInfoModel) infoModel).getDistance());
        }
    }

    public GoToViewHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        gotoAzimuth = itemView.findViewById(R.id.list_item_info_goto_azimuth);
        gotoDistance = itemView.findViewById(R.id.list_item_info_goto_distance);
    }
}
