/*
 * Shows a list of SatMonitorFile entries in a RecyclerView and reports row clicks. setData swaps
 * in a new list and refreshes every row. Each ViewHolder inflates the list_item_sat_monitor_file
 * row, fills its four text views on bind, and forwards a click to the ItemClickListener with the
 * row's adapter position.
 */
package pl.com.norveno.android.libs.mlas.activities.utils;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlas.R;

public class SatMonitorFilesAdapter extends RecyclerView.Adapter<SatMonitorFilesAdapter.ViewHolder> {

	private List<SatMonitorFile> data = new ArrayList<>();

	private final SatMonitorFilesAdapter.ItemClickListener itemClickListener;

	public SatMonitorFilesAdapter(ItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	/**
	 * Keeps the given list itself rather than a copy, so later changes by the caller show up after
	 * the next refresh.
	 */
	public void setData(List<SatMonitorFile> data) {
		this.data = data;
		notifyDataSetChanged();
	}

	@NonNull
	@Override
	public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		return ViewHolder.from(parent, itemClickListener);
	}

	@Override
	public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
		holder.bind(data.get(position));
	}

	@Override
	public int getItemCount() {
		return data.size();
	}

	public interface ItemClickListener {
		void onItemClick(View view, int position);
	}

	static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
		ItemClickListener itemClickListener;

		private ViewHolder(@NonNull View itemView, ItemClickListener itemClickListener) {
			super(itemView);
			this.itemClickListener = itemClickListener;
		}

		public static ViewHolder from(ViewGroup parent, ItemClickListener itemClickListener) {
			LayoutInflater inflater = LayoutInflater.from(parent.getContext());
			View view = inflater.inflate(R.layout.list_item_sat_monitor_file, parent, false);
			return new ViewHolder(view, itemClickListener);
		}

		/**
		 * The four text views are looked up on every bind, and the holder registers itself as the
		 * row's click listener each time.
		 */
		public void bind(SatMonitorFile file) {
			TextView name = itemView.findViewById(R.id.sat_monitor_name);
			TextView desc = itemView.findViewById(R.id.sat_monitor_desc);
			TextView resolution = itemView.findViewById(R.id.sat_monitor_resolution);
			TextView createDate = itemView.findViewById(R.id.sat_monitor_create_date);
			name.setText(file.getName());
			desc.setText(file.getDesc());
			// The date string is inserted into the sat_monitor_file_create_date format string.
			createDate.setText(String.format(itemView.getContext().getString(R.string.sat_monitor_file_create_date), file.getCreateDate()));
			resolution.setText(getResolutionText(file));
			itemView.setOnClickListener(this);
		}

		/**
		 * Values below 1 are multiplied by 100 and use the cm format; other values use the m
		 * format. Both show at most two decimals, so 0.25 becomes 25 and 1.5 stays 1.5.
		 */
		private String getResolutionText(SatMonitorFile file) {
			final DecimalFormat dfResolution = new DecimalFormat("##.##");
			if (file.getResolution() < 1) {
				final double resolutionCm = file.getResolution() * 100;
				return String.format(itemView.getContext().getString(R.string.sat_monitor_file_resolution_cm), dfResolution.format(resolutionCm));
			} else {
				return String.format(itemView.getContext().getString(R.string.sat_monitor_file_resolution_m), dfResolution.format(file.getResolution()));
			}
		}


		@Override
		public void onClick(View view) {
			// A null listener ignores the click; getAdapterPosition can be
			// RecyclerView.NO_POSITION while the row is being removed.
			if (itemClickListener != null) itemClickListener.onItemClick(view, getAdapterPosition());
		}
	}
}
