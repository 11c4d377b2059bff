/*
 * Shows a WGS coordinate pair in an expandable info panel. The base class sets the title and
 * visibility; then, only while expanded, the latitude and longitude strings from a
 * CoordsWgsInfoModel are copied into their two text views.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class CoordsWgsInfoViewHolder extends InfoViewHolder {

    private TextView latitude;
    private TextView longitude;

    public CoordsWgsInfoViewHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        latitude = itemView.findViewById(R.id.list_item_info_coords_wgs_lat);
        longitude = itemView.findViewById(R.id.list_item_info_coords_wgs_long);
    }

    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        // Values are written with setText rather than setValueWithVisibility, so these rows stay
        // visible even when a value is null or blank.
        if (isExpanded) {
            longitude.setText(((CoordsWgsInfoModel) infoModel).getLongitude());
            latitude.setText(((CoordsWgsInfoModel) infoModel).getLatitude());
        }
    }
}
