/*
 * Shows azimuth, length and area from a MeasureInfoModel in an expandable info panel. On bind,
 * after the base class sets the title and detail visibility, each value is written only while
 * expanded, and its row is hidden when the value is null or blank.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;

public class MeasurementInfoViewHolder extends InfoViewHolder {

    public TextView azimuth;
    public TextView length;
    public TextView area;

    public MeasurementInfoViewHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        azimuth = itemView.findViewById(R.id.list_item_measurement_azimuth);
        length = itemView.findViewById(R.id.list_item_measurement_length);
        area = itemView.findViewById(R.id.list_item_measurement_area);
    }

    @Override
    public void bind(InfoModel infoModel) {
        // When collapsed, the rows are left as they were; the base class hides them along with the
        // details container.
        super.bind(infoModel);
        if (isExpanded) {
            setValueWithVisibility(azimuth, ((MeasureInfoModel) infoModel).getAzimuth());
            setValueWithVisibility(length, ((MeasureInfoModel) infoModel).getLength());
            setValueWithVisibility(area, ((MeasureInfoModel) infoModel).getArea());
        }
    }
}
