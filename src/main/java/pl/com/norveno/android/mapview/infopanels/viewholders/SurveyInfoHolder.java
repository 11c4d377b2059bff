/*
 * Shows vertex, length and area from a SurveyInfoModel in an expandable info panel. While
 * expanded, each value is written through setValueWithVisibility, so a null or blank value hides
 * its row and any other value shows it.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.SurveyInfoModel;

public class SurveyInfoHolder extends InfoViewHolder {

    private TextView vertex;
    private TextView length;
    private TextView area;

    public SurveyInfoHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        vertex = itemView.findViewById(R.id.list_item_info_survey_vertex);
        length = itemView.findViewById(R.id.list_item_info_survey_length);
        area = itemView.findViewById(R.id.list_item_info_survey_area);
    }

    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        // The cast needs a SurveyInfoModel; any other InfoModel given to this holder throws
        // ClassCastException, but only when the panel is expanded.
        if (isExpanded) {
            setValueWithVisibility(vertex, ((SurveyInfoModel) infoModel).getVertex());
            setValueWithVisibility(length, ((SurveyInfoModel) infoModel).getLength());
            setValueWithVisibility(area, ((SurveyInfoModel) infoModel).getArea());
        }
    }
}
