/*
 * Base class for the expandable info panel rows in a RecyclerView. It holds the title, arrow icon
 * and details container, keeps the expanded flag and toggles it on a tap. The flag is loaded at
 * construction from InfoPanelPersister under the subclass's simple name and saved back on each
 * toggle, so all holders of one subclass share one stored state. Subclasses call bind here first
 * and then fill their own detail views only when isExpanded is true.
 */
package pl.com.norveno.android.mapview.infopanels.viewholders;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.mapview.infopanels.InfoPanelPersister;
import pl.com.norveno.android.mapview.infopanels.InfoPanelsRecyclerView;
import pl.com.norveno.android.mapview.infopanels.models.InfoModel;

public abstract class InfoViewHolder extends RecyclerView.ViewHolder {
    private ViewHolderChangeListener viewHolderChangeListener;
    private TextView title;
    private ImageView expandImg;
    private LinearLayout details;
    /**
     * Read by subclasses in bind and flipped by the click listener.
     */
    protected boolean isExpanded;

    public InfoViewHolder(@NonNull View itemView, ViewHolderChangeListener viewHolderChangeListener) {
        super(itemView);
        this.viewHolderChangeListener = viewHolderChangeListener;
        isExpanded = InfoPanelPersister.getPanelState(itemView.getContext(), getClass().getSimpleName());
        setExpandListener(itemView);
        title = itemView.findViewById(R.id.list_item_info_title);
        details = itemView.findViewById(R.id.list_item_info_details);
        expandImg = itemView.findViewById(R.id.list_item_info_expand);
    }

    public void bind(InfoModel infoModel) {
        if (isExpanded) {
            title.setText(infoModel.getTitleOpened());
            details.setVisibility(View.VISIBLE);
            expandImg.setImageResource(R.drawable.ic_round_expand_less_24);
        } else {
            title.setText(infoModel.getTitleClosed());
            details.setVisibility(View.GONE);
            expandImg.setImageResource(R.drawable.ic_round_expand_more_24);
        }
    }

    private void setExpandListener(final View itemView) {
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is flipped before the listener is told, so a rebind it triggers for
                // this position already sees the new state.
                isExpanded = !isExpanded;
                viewHolderChangeListener.onViewHolderChange(getLayoutPosition());
                InfoPanelPersister.persistPanelState(itemView.getContext(), InfoViewHolder.this.getClass().getSimpleName(), isExpanded);
                Log.d("AnotherAdapter", "setExpandListener " + getLayoutPosition() + " " + isExpanded);
            }
        });
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touches are handed to the parent, which must be an InfoPanelsRecyclerView or the
                // cast throws; its result decides whether the touch is consumed.
                return ((InfoPanelsRecyclerView) view.getParent()).onTouchEvent(motionEvent);
            }
        });
    }

    /**
     * Hides the view for null or whitespace-only text such as "  ". Otherwise it sets the text and
     * makes the view visible again, which undoes a hide left from an earlier bind of a recycled
     * holder.
     */
    protected void setValueWithVisibility(TextView textView, String value){
        if (value == null || value.trim().isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(value);
            textView.setVisibility(View.VISIBLE);
        }
    }
}
