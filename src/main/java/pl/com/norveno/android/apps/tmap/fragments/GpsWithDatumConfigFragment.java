/*
 * Adds a datum drop-down to the GPS settings screen and keeps the stored "gpsDatumEpsg" preference
 * in step with it. On view creation the adapter is attached and a background loader is started.
 * When the loader delivers datums, the list is rebuilt with a leading "none" entry, and the entry
 * matching the stored EPSG is selected. Selecting an entry writes its EPSG back to the preference.
 * Clicks from the datum list and user picks both go through the same selection handler, while
 * clicks from other lists fall through to the parent screen.
 */
package pl.com.norveno.android.apps.tmap.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.fragments.utils.DatumItem;
import pl.com.norveno.android.apps.tmap.fragments.utils.DatumItemLoader;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.ui.GpsConfigFragment;

public class GpsWithDatumConfigFragment extends GpsConfigFragment
		implements LoaderManager.LoaderCallbacks<List<DatumItem>> {
	/**
	 * initLoader with this id reattaches to an existing loader of the same id instead of creating
	 * a new one, so the id has to stay distinct from other loaders on this fragment's
	 * LoaderManager.
	 */
	private static final int DATUM_LOADER_ID = 39;

	private DropDownInstantAutoComplete datumCombo;
	private DatumOptionsAdapter adapter;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		datumCombo = v.findViewById(R.id.datum_combo);

		// The adapter is created before initLoader, because a cached result can be delivered to
		// onLoadFinished, which fills this adapter.
		adapter = new DatumOptionsAdapter(getActivity());
		datumCombo.setAdapter(adapter);
		// The fragment itself is the listener, so onItemClick has to tell datum clicks apart from
		// the parent's own lists.
		datumCombo.setOnItemClickListener(this);

		getLoaderManager().initLoader(DATUM_LOADER_ID, null, this);

		return v;
	}

	/**
	 * Shows the name in the combo and persists the EPSG; choosing the "none" entry stores 0.
	 */
	private void handleDatumOptionSelected(DatumItem item) {
		datumCombo.setText(item.getName());
		GpsProperties.getInstance().putPreference("gpsDatumEpsg", item.getEpsg());
	}

	@Override
	protected void updateUIForCorrectionOption(int type, final String bluetoothName) {
		super.updateUIForCorrectionOption(type, bluetoothName);
	}


	@Override
	public void onItemClick(AdapterView<?> parent, final View arg1, int position, long id) {
		// Routing is decided by adapter type, so any other list the parent wires to this listener
		// keeps its original handling.
		if (parent.getAdapter() instanceof DatumOptionsAdapter) {
			handleDatumOptionSelected(((DatumOptionsAdapter) parent.getAdapter()).getItem(position));
		} else {
			super.onItemClick(parent, arg1, position, id);
		}
	}


	@Override
	public Loader<List<DatumItem>> onCreateLoader(int id, Bundle args) {
		return new DatumItemLoader(getActivity());
	}


	@Override
	public void onLoadFinished(Loader<List<DatumItem>> loader, List<DatumItem> data) {
		// Clearing first keeps repeated deliveries, such as a reload after restart, from
		// duplicating entries.
		adapter.clear();

		List<DatumItem> items = new ArrayList<>(data.size()+1);
		// The "none" entry has EPSG 0 and sits at index 0, which makes it the fallback selection.
		items.add(new DatumItem(0, getString(R.string.gps_datum_none)));
		items.addAll(data);
		adapter.addAll(items);

		if (!items.isEmpty()) {
			int epsg = GpsProperties.getInstance()
					.getIntPreference("gpsDatumEpsg", -1);
			// With nothing saved, epsg is -1. No item has EPSG -1, so index 0 ("none") stays
			// selected and 0 is written back; a saved EPSG found at index 3 selects index 3.
			int selectedItemIdx = 0;
			for (int i = 0; i < items.size(); i++) {
				if (items.get(i).getEpsg() == epsg) {
					selectedItemIdx = i;
					break;
				}
			}
			handleDatumOptionSelected(items.get(selectedItemIdx));
		}
	}


	@Override
	public void onLoaderReset(Loader<List<DatumItem>> loader) {
		// Drops items backed by data the loader no longer holds.
		adapter.clear();
	}


	@Override
	protected int getViewResource() {
		// This layout must contain a view with id datum_combo, or onCreateView fails on the
		// lookup.
		return R.layout.fragment_gps_with_datum_config;
	}


	/**
	 * Adapter for DATUM options list in {@link GpsConfigFragment}.It will be mainly used to attach strings to list items.
	 *
	 *
	 */
	private static class DatumOptionsAdapter extends ArrayAdapter<DatumItem> {
		private final LayoutInflater inflater;


		public DatumOptionsAdapter(Context context) {
			super(context, android.R.layout.simple_list_item_1, android.R.id.text1);
			inflater = LayoutInflater.from(context);
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A recycled row view is reused; a new one is inflated only when none is offered.
			if (convertView == null) {
				convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
			}

			// The holder caches the text1 lookup on the view's tag, so findViewById runs once per
			// inflated row rather than on every bind.
			ViewHolder perItemInfo = (ViewHolder) convertView.getTag();

			if (perItemInfo == null) {
				perItemInfo = new ViewHolder();
				perItemInfo.text = convertView.findViewById(android.R.id.text1);

				convertView.setTag(perItemInfo);
			}

			DatumItem item = getItem(position);

			perItemInfo.text.setText(item.getName());

			return convertView;
		}


		/**
		 * Holder class for view's internal state per row.
		 *
		 *
		 */
		private static class ViewHolder {
			TextView text;
		}
	}
}
