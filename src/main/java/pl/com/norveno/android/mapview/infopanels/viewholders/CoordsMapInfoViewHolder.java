/*
 * Fills a map coordinates panel by writing a CoordsMapInfoModel's X and Y strings into the panel's
 * two text views, and only while the panel is expanded.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

/**
 * Panel showing the X and Y in the map's system of a CoordsMapInfoModel.
 */
public class CoordsMapInfoViewHolder extends InfoViewHolder {

    private TextView y;
    private TextView x;

    public CoordsMapInfoViewHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        y = itemView.findViewById(R.id.list_item_info_coords_map_y);
        x = itemView.findViewById(R.id.list_item_info_coords_map_x);
    }

    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        // When the panel is collapsed, the text views are left as they were and keep the values
        // they last showed.
        if (isExpanded) {
            // The cast requires the model bound here to be a CoordsMapInfoModel; any other
            // InfoModel subclass throws ClassCastException.
            x.setText(((CoordsMapInfoModel) infoModel).getX());
            y.setText(((CoordsMapInfoModel) infoModel).getY());
        }
    }
}
