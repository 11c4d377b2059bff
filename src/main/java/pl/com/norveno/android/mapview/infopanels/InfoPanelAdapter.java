/*
 * Shows a list of info panel models in a RecyclerView, one row per model, kept sorted by ascending
 * model type after every add, update and remove. Each model's type is also its view type.
 * onCreateViewHolder uses it to pick the layout and holder class, and onBindViewHolder uses it to
 * cast the holder back to that class before binding. Holders get the adapter as their change
 * listener, and any change they report redraws the whole list. Each mutation ends with
 * notifyDataSetChanged rather than a ranged notification.
 */
package pl.com.norveno.android.mapview.infopanels;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.models.CoordsMapInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.CoordsWgsInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.GoToInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.GpsAveragingModel;
import pl.com.norveno.android.mapview.infopanels.models.GpsFixInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;
import pl.com.norveno.android.mapview.infopanels.models.MeasureInfoModel;
import pl.com.norveno.android.mapview.infopanels.models.SurveyInfoModel;
import pl.com.norveno.android.mapview.infopanels.viewholders.CoordsMapInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.CoordsWgsInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.GoToViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.GpsAveragingInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.GpsFixInfoHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.MeasurementInfoViewHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.SurveyInfoHolder;
import pl.com.norveno.android.mapview.infopanels.viewholders.ViewHolderChangeListener;

public class InfoPanelAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ViewHolderChangeListener {

    private Context context;
    /**
     * Kept in ascending getModelType order, and an index in this list is the adapter position.
     */
    private List<InfoModel> items;

    @Override
    public void onViewHolderChange(int position) {
        // The position is ignored and every row is rebound.
        notifyDataSetChanged();
    }

    public InfoPanelAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<>();
    }

    public void addItem(InfoModel model) {
        this.items.add(model);
        // Collections.sort is stable, so models with equal types keep insertion order. Nothing
        // stops two models of the same type being added, and then update and remove act only on
        // the first one found.
        Collections.sort(items, new Comparator<InfoModel>() {
            @Override
            public int compare(InfoModel lhs, InfoModel rhs) {
                return lhs.getModelType() - rhs.getModelType();
            }
        });
        notifyDataSetChanged();
    }

    public void updateItem(InfoModel model) {
        for (int i = 0; i < items.size(); i++) {
            // Matches by type, not identity: the first model with the same type is swapped for the
            // given one. If no model has that type, the list is left as it is and nothing is
            // added.
            if (items.get(i).getModelType() == model.getModelType()) {
                items.remove(i);
                // The replacement is appended at the end, so the sort below puts it back in its
                // type slot. For example, types [1,3,5] with type 3 updated become [1,5,3] and
                // then [1,3,5].
                items.add(model);
                break;
            }
        }
        Collections.sort(items, new Comparator<InfoModel>() {
            @Override
            public int compare(InfoModel lhs, InfoModel rhs) {
                return lhs.getModelType() - rhs.getModelType();
            }
        });
        notifyDataSetChanged();
    }

    // View types are the model types returned by InfoModel.getModelType()
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Each case here needs a case in onBindViewHolder that casts to the same holder class,
        // otherwise binding fails with ClassCastException.
        switch (viewType) {
            case GpsFixInfoModel.TYPE_GPS_FIX: {
                View layout = inflate(R.layout.list_item_info_gps_fix, parent);
                return new GpsFixInfoHolder(layout, this);
            }
            case GoToInfoModel.TYPE: {
                View layout = inflate(R.layout.list_item_info_goto, parent);
                return new GoToViewHolder(layout, this);
            }
            case MeasureInfoModel.TYPE: {
                View layout = inflate(R.layout.list_item_info_measurement, parent);
                return new MeasurementInfoViewHolder(layout, this);
            }
            case CoordsMapInfoModel.TYPE: {
                View layout = inflate(R.layout.list_item_info_coords_map, parent);
                return new CoordsMapInfoViewHolder(layout, this);
            }
            case CoordsWgsInfoModel.TYPE: {
                View layout = inflate(R.layout.list_item_info_coords_wgs, parent);
                return new CoordsWgsInfoViewHolder(layout, this);
            }
            case SurveyInfoModel.TYPE: {
                View layout = inflate(R.layout.list_item_info_survey, parent);
                return new SurveyInfoHolder(layout, this);
            }
            case GpsAveragingModel.TYPE: {
                View layout = inflate(R.layout.list_item_info_gps_averaging, parent);
                return new GpsAveragingInfoViewHolder(layout, this);
            }
        }
        // Reached for a model type not listed above, and the null goes back to RecyclerView as it
        // is.
        return null;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Types with no case here are left unbound.
        switch (getItemViewType(position)) {
            case GoToInfoModel.TYPE:
                ((GoToViewHolder) holder).bind(items.get(position));
                break;
            case GpsFixInfoModel.TYPE_GPS_FIX:
                ((GpsFixInfoHolder) holder).bind(items.get(position));
                break;
            case MeasureInfoModel.TYPE:
                ((MeasurementInfoViewHolder) holder).bind(items.get(position));
                break;
            case CoordsMapInfoModel.TYPE:
                ((CoordsMapInfoViewHolder) holder).bind(items.get(position));
                break;
            case CoordsWgsInfoModel.TYPE:
                ((CoordsWgsInfoViewHolder) holder).bind(items.get(position));
                break;
            case SurveyInfoModel.TYPE:
                ((SurveyInfoHolder) holder).bind(items.get(position));
                break;
            case GpsAveragingModel.TYPE:
                ((GpsAveragingInfoViewHolder) holder).bind(items.get(position));
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // This is the same number that onCreateViewHolder switches on.
        return items.get(position).getModelType();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected View inflate(int layout, ViewGroup parent) {
        // attachToRoot is false because RecyclerView adds the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        return LayoutInflater.from(context).inflate(layout, parent, false);
    }

    public void removeItem(InfoModel model) {
        for (int i = 0; i < items.size(); i++) {
            // Removes the first model whose type equals the given model's type, not necessarily
            // the same object. An unknown type changes nothing but still triggers a full refresh.
            if (items.get(i).getModelType() == model.getModelType()) {
                items.remove(i);
                break;
            }
        }
        // Removing from a sorted list keeps it sorted, so this stable sort does not reorder
        // anything.
        Collections.sort(items, new Comparator<InfoModel>() {
            @Override
            public int compare(InfoModel lhs, InfoModel rhs) {
                return lhs.getModelType() - rhs.getModelType();
            }
        });
        notifyDataSetChanged();
    }
}
