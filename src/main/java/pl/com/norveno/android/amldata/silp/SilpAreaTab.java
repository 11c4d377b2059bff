/*
 * A fragment tab that loads the user's forestries in the background and shows them as a checkbox
 * list, from which some or all can be chosen. setConfiguration must run before the view is
 * created, because onCreateView shows a progress dialog and then starts ForestryLoader with that
 * configuration. The loader passes the connection settings to MLasForestryService and adds each
 * result to the adapter as an "address,name" row. The selection list stores only the text before
 * the first comma. When the hosting SilpImportActivity reports an update, every checkbox is
 * disabled and the selection can only come from outside through setForestryDataSet. A failed or
 * empty load shows an error dialog that closes the activity.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;

public class SilpAreaTab extends Fragment {
	private CheckBox selectAll;
	private ListView forestryList;
	private ForestryDataSet forestryDataSet;
	private ForestryLoader forestryLoader;
	private ProgressInfoDialogFragment connectingFragment;
	private SilpConfiguration silpConfiguration;
    /**
     * Rows whose text contains this marker are skipped by select-all and are shown disabled when a
     * recycled row is rebound outside update mode.
     */
    private static final String NO_GEOMETRY = "Brak geometrii";

    /**
     * Ustawia kolekcję z wybranymi przedziałami
     *
     * @param selected Kolekcja z wybranymi przedziałami
     */
    public void setForestryDataSet(ArrayList selected) {
		// Must run after onCreateView, which creates selectAll and the adapter. The passed list is
		// kept by reference, so later checkbox clicks also change the caller's list.
		if(!((SilpImportActivity) getActivity()).isUpdate())
			selectAll.setEnabled(true);
        else
            selectAll.setEnabled(false);

        forestryDataSet.setSelectedForestries(selected);
		forestryDataSet.notifyDataSetChanged();
    }

    /**
     * Zwraca kolekcję items z adaptera
     *
     * @return Kolekcja items zawierająca numery przedziałów
     */
    public List<String> getForestryDataSetItems(){
        // Returns the adapter's live list of "address,name" rows, not a copy.
        return forestryDataSet.items;
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = (ViewGroup) inflater.inflate(R.layout.silp_area_tab, null);
		selectAll = v.findViewById(R.id.silp_area_tab_select_all_checkBox);
		// The select-all listener is attached only outside update mode, so in update mode the box
		// is both disabled and inert.
		if(!((SilpImportActivity) getActivity()).isUpdate()) {
	        selectAll.setEnabled(true);
	        selectAll.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
					if (((CheckBox) v).isChecked()) {
						forestryDataSet.selectAll();
					} else
						forestryDataSet.clearSelection();
				}
            });
		}
        else {
            selectAll.setEnabled(false);
        }
		forestryList = v.findViewById(R.id.silp_area_tab_list);
		forestryDataSet = new ForestryDataSet();
		forestryList.setAdapter(forestryDataSet);

		showConnectingDialog();
		forestryLoader = new ForestryLoader();
		// On these platforms the thread pool lets the load run alongside other AsyncTasks rather
		// than wait for them on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			forestryLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, silpConfiguration);
		else
			forestryLoader.execute(silpConfiguration);

		return v;
	}

	/**
	 * Holds the rows as "address,name" strings in arrival order. It keeps the selected codes,
	 * meaning the text before each row's first comma, in a separate list that
	 * setSelectedForestries may swap for another.
	 */
	private class ForestryDataSet extends BaseAdapter {
		private List<String> items = new ArrayList<String>();
		LayoutInflater m_inflater;

        public ArrayList<String> getSelectedForestries() {
            return selectedForestries;
        }

        public void setSelectedForestries(ArrayList<String> selectedForestries) {
            this.selectedForestries = selectedForestries;
        }

        private ArrayList<String> selectedForestries = new ArrayList<String>();

		public ForestryDataSet() {
			m_inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(String item) {
			items.add(item);
		}

		/**
		 * Rebuilds the selection from scratch, so repeated calls add no duplicates. Example: rows
		 * "12,North" and "13,South" select "12" and "13", while a row containing NO_GEOMETRY is
		 * left out.
		 */
		public void selectAll() {
			selectedForestries.clear();
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			for (String x : items) {
                if(!x.contains(NO_GEOMETRY)) {
                    splitter.setString(x);
                    selectedForestries.add(splitter.next());
                }
			}
			notifyDataSetChanged();
			invalidateOptionsMenu();
		}

		public void clearSelection() {
			selectedForestries.clear();
			notifyDataSetChanged();
			invalidateOptionsMenu();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The row's code is its text before the first comma, and the checkbox is shown checked
			// when that code is in the selection.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter(',');
			splitter.setString(items.get(position));
			final String forestCode = splitter.next();

			View view = null;
			ViewHolder holder = null;
			
			if(convertView == null) {
				holder = new ViewHolder();
				view = m_inflater.inflate(R.layout.silp_import_list_item, null);
				holder.forestry = view.findViewById(R.id.silp_import_item_checkBox);
                holder.forestry.setText(items.get(position));
                if(!((SilpImportActivity) getActivity()).isUpdate()) {
                    holder.forestry.setEnabled(true);
                    holder.forestry.setClickable(true);
                    holder.forestry.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked())
                                selectedForestries.add(forestCode);
                            else
                                selectedForestries.remove(forestCode);
                            checkIfAllSelected();
                            invalidateOptionsMenu();

                        }

                    });
                }
                else {
                    holder.forestry.setEnabled(false);
                    holder.forestry.setClickable(false);
                }
                // The listener is a click listener, which setChecked does not fire, so restoring
                // the checked state never alters the selection.
                holder.forestry.setChecked(selectedForestries.contains(forestCode));
				view.setTag(holder);
				convertView = view;
			}
			else {
				// A recycled row gets a new listener each time, so a click acts on this position's
				// forestCode rather than on the code captured when the view was first built.
				holder = (ViewHolder) convertView.getTag();
                //TODO zastanowić się nad ustawieniem tekstu
                if(!((SilpImportActivity) getActivity()).isUpdate()) {
                    if(!items.get(position).contains(NO_GEOMETRY)) {
                        holder.forestry.setEnabled(true);
                        holder.forestry.setClickable(true);
                    }
                    else {
                        holder.forestry.setEnabled(false);
                        holder.forestry.setClickable(false);
                    }
                    holder.forestry.setText(items.get(position));

                    holder.forestry.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            if (((CheckBox) v).isChecked())
                                selectedForestries.add(forestCode);
                            else
                                selectedForestries.remove(forestCode);
                            checkIfAllSelected();
                            invalidateOptionsMenu();

                        }

                    });
                }
                else {
                    holder.forestry.setEnabled(false);
                    holder.forestry.setClickable(false);
                }
                holder.forestry.setChecked(selectedForestries.contains(forestCode));

			}
			
			return convertView;
		}

		/**
		 * Any single toggle clears the select-all box. setChecked fires no click listener, so the
		 * rest of the selection is kept.
		 */
		private void checkIfAllSelected() {
			if(selectAll.isChecked())
				selectAll.setChecked(false);
		}

	}
	
	/**
	 * Stored as the row view's tag, so a recycled row finds its checkbox without another lookup.
	 */
	public static class ViewHolder {
		public CheckBox forestry;
	}

	private class ForestryLoader extends AsyncTask<SilpConfiguration, Void, SilpForestryItem[]> {

		@Override
		protected SilpForestryItem[] doInBackground(SilpConfiguration... configuration) {
			MLasForestryService mService = new MLasForestryService();
			// Reads the single configuration handed to execute, so setConfiguration must have run
			// before onCreateView.
			SilpForestryItem[] forestries = mService.getForestryArray(configuration[0].getAddress(), configuration[0].getPort(), configuration[0].getLogin(),
					configuration[0].getPass(), configuration[0].getDbName());
			
			// A task cancelled while the SOAP call was running drops its result.
			if (isCancelled()) {
				return null;
			}
			return forestries;
		}

		@Override
		protected void onPostExecute(SilpForestryItem[] result) {
			// a tab taken off its screen meanwhile has nothing to show the result in
			if (isCancelled() || getActivity() == null) {
				return;
			}
			// A null result means the service call failed, and an empty one means the server
			// listed no forestries. Both end in the error dialog, whose dismissal finishes the
			// activity.
			if (result == null || result.length == 0) {
				showSomethingWentWrongDialog();
			}
			else {
				if (connectingFragment != null && connectingFragment.isVisible())
					connectingFragment.dismiss();

				for(SilpForestryItem item : result){
                    // Rebuilds the "address,name" row form that getView and selectAll split at the
                    // first comma; rows are appended to any already present.
                    forestryDataSet.addItem(item.forestryAddress +"," + item.forestryName);
				}
				forestryDataSet.notifyDataSetChanged();
				invalidateOptionsMenu();
				super.onPostExecute(result);
			}
		}
	}

	private void showConnectingDialog() {
		connectingFragment = new ProgressInfoDialogFragment();
		// The user may dismiss the dialog, but that alone does not stop the loader.
		connectingFragment.setCancelable(true);
		connectingFragment.setProgressInfo(getString(R.string.silp_config_dialog_connecting));
		FragmentManager fm = getActivity().getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.add(connectingFragment, "CONNECTING");
		// Allowing state loss avoids an exception when the activity has already saved its state,
		// at the cost of the dialog not being restored.
		ft.commitAllowingStateLoss();
	}

	public void setConfiguration(SilpConfiguration configuration) {
		this.silpConfiguration = configuration;
	}

    public ArrayList<String> getSelectedForestries() {
        // Null until onCreateView has created the adapter, and the live selection list after that.
        return forestryDataSet != null ? forestryDataSet.getSelectedForestries() : null;
    }

	public boolean isConnecting() {
		// Only a running loader counts, so a pending or finished one gives false.
		if(forestryLoader != null && forestryLoader.getStatus() == AsyncTask.Status.RUNNING)
			return true;
		return false;
	}
	
	private void invalidateOptionsMenu() {
		// Adapter and loader callbacks can arrive after the fragment is detached; this check turns
		// them into no-ops.
		if(getActivity() != null)
			getActivity().invalidateOptionsMenu();
	}

	public void cancelConnecting() {
		if(forestryLoader != null && forestryLoader.getStatus() == AsyncTask.Status.RUNNING){
			// cancel(true) interrupts the worker thread, doInBackground then returns null, and the
			// result is not shown.
			forestryLoader.cancel(true);
			if(connectingFragment != null && connectingFragment.isVisible())
				connectingFragment.dismiss();
		}	
	}

	private void showSomethingWentWrongDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.dialog_title_error);
		builder.setIcon(R.drawable.ic_action_warning);
		builder.setMessage(R.string.silp_config_dialog_connection_error);
		builder.setPositiveButton(R.string.ok, null);

		AlertDialog dialog = builder.create();
		// Any dismissal, by the button or otherwise, closes the hosting activity.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				getActivity().finish();
			}
		});
		dialog.show();
	}


}
