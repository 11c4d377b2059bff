/*
 * Shows a GPS fix in an expandable info panel. The constructor looks up twelve text views once,
 * and bind copies the matching GpsFixInfoModel strings into them while the panel is expanded. Each
 * row goes through setValueWithVisibility, so a field that is null or blank in the model is hidden
 * and any other is shown. The layout therefore shows only the values the model has, and pdop,
 * hdop, hrms and vrms, which get label prefixes from setAllValues, stay visible once set that way.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public class GpsFixInfoHolder extends InfoViewHolder {

    private TextView outOfGeoidFileRange;
    private TextView pdop;
    private TextView hdop;
    private TextView accuracy;
    private TextView hrms;
    private TextView vrms;
    private TextView tX;
    private TextView tY;
    private TextView state;
    private TextView sats;
    private TextView age;
    private TextView rxb;

    /**
     * Each lookup uses an id from the inflated row layout; the views are kept so bind does no
     * further searching.
     */
    public GpsFixInfoHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView, viewHolderChangeListener);
        outOfGeoidFileRange = itemView.findViewById(R.id.list_item_info_out_of_geoid_file_range);
        pdop = itemView.findViewById(R.id.list_item_info_gps_fix_pdop);
        hdop = itemView.findViewById(R.id.list_item_info_gps_fix_hdop);
        accuracy= itemView.findViewById(R.id.list_item_info_gps_fix_accuracy);
        hrms = itemView.findViewById(R.id.list_item_info_gps_fix_hrms);
        vrms = itemView.findViewById(R.id.list_item_info_gps_fix_vrms);
        tX = itemView.findViewById(R.id.list_item_info_gps_fix_tX);
        tY = itemView.findViewById(R.id.list_item_info_gps_fix_tY);
        state = itemView.findViewById(R.id.list_item_info_gps_fix_state);
        sats = itemView.findViewById(R.id.list_item_info_gps_fix_sats);
        age = itemView.findViewById(R.id.list_item_info_gps_fix_age);
        rxb = itemView.findViewById(R.id.list_item_info_gps_fix_rxb);
    }

    @Override
    public void bind(InfoModel infoModel) {
        super.bind(infoModel);
        // When collapsed, rows are left untouched and hidden with the details by the base class.
        // Each row's visibility is recomputed on every expanded bind, so a recycled holder does
        // not keep a row hidden or shown from an earlier model.
        if (isExpanded) {
            setValueWithVisibility(outOfGeoidFileRange, ((GpsFixInfoModel) infoModel).getOutOfGeoidFileRange());
            setValueWithVisibility(pdop, ((GpsFixInfoModel) infoModel).getPdop());
            setValueWithVisibility(hdop, ((GpsFixInfoModel) infoModel).getHdop());
            setValueWithVisibility(accuracy, ((GpsFixInfoModel) infoModel).getAccuracy());
            setValueWithVisibility(hrms, ((GpsFixInfoModel) infoModel).getHrms());
            setValueWithVisibility(vrms, ((GpsFixInfoModel) infoModel).getVrms());
            setValueWithVisibility(tX, ((GpsFixInfoModel) infoModel).gettX());
            setValueWithVisibility(tY, ((GpsFixInfoModel) infoModel).gettY());
            setValueWithVisibility(state, ((GpsFixInfoModel) infoModel).getState());
            setValueWithVisibility(sats, ((GpsFixInfoModel) infoModel).getSats());
            setValueWithVisibility(age, ((GpsFixInfoModel) infoModel).getAge());
            setValueWithVisibility(rxb, ((GpsFixInfoModel) infoModel).getRxb());
        }
    }
}
