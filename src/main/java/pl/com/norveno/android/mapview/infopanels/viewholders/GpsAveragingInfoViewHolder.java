/*
 * Shows the averaging string of a GpsAveragingModel in an expandable info panel. Its single text
 * view is filled on bind only while expanded, after the base class has set the title and detail
 * visibility.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class GpsAveragingInfoViewHolder extends InfoViewHolder {
    private TextView averaging;

    public GpsAveragingInfoViewHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        averaging = itemView.findViewById(R.id.list_item_info_gps_averaging);
    }

    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        if (isExpanded) {
            // Plain setText keeps this row visible even for a null or blank value.
            averaging.setText(((GpsAveragingModel) infoModel).getAveraging());
        }
    }
}
