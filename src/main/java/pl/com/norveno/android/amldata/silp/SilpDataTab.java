/*
 * Shows the SILP import choices as a tab with an update checkbox, a checkbox list of import
 * options and a read-only year range field. The inner OptionsAdapter owns the set of chosen
 * options, starting from the enum's default-selected entries. Each click updates that set, adds
 * options that other options depend on, enables the year field when any chosen option needs dates,
 * and refreshes the options menu. Ticking the update box informs the host SilpImportActivity and
 * replaces the selection with the update set. Years change only through SilpYearsPickerDialog,
 * which calls back onYearsPicked, and getDataRange packs codes, years and the update flag into a
 * SilpImportConfig.
 */
package pl.com.norveno.android.amldata.silp;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import pl.com.norveno.android.libs.commons.content.res.ResourcesHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SilpImportActivity;
import pl.com.norveno.android.libs.mlas.dialogs.SilpYearsPickerDialog;

public class SilpDataTab extends Fragment implements SilpYearsPickerDialog.YearsPicked,
		CompoundButton.OnCheckedChangeListener {
	/**
	 * Created in onCreateView; getSelectedOptions, getDataRange and onCheckedChanged dereference
	 * it, so they work only after the view has been built.
	 */
	private OptionsAdapter optionsAdapter;
	private ListView optionsList;
	private CheckBox isUpdate;
	private EditText yearsEdit;
	/**
	 * Inclusive year range sent with the import; both are reset to the current year each time the
	 * view is created and are changed afterwards only by onYearsPicked.
	 */
	private int yearFrom, yearTo;

	public SilpDataTab() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		yearTo = yearFrom = Calendar.getInstance().get(Calendar.YEAR);
		ViewGroup root = (ViewGroup) inflater.inflate(R.layout.silp_data_tab,
				null);
		isUpdate = root.findViewById(R.id.silp_data_tab_update);
		isUpdate.setOnCheckedChangeListener(this);

		optionsList = (ListView) root
				.findViewById(R.id.silp_data_tab_import_range_list);

		yearsEdit = (EditText) root
				.findViewById(R.id.silp_data_tab_range_years);
		// Stays disabled until refreshDataPickers finds a chosen option with dateNeeded, and none
		// of the default options has it. TYPE_NULL keeps the keyboard away, so the text changes
		// only through the picker.
		yearsEdit.setEnabled(false);
		yearsEdit.setInputType(InputType.TYPE_NULL);

		// Opens the year range picker; the result comes back in onYearsPicked
		yearsEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				SilpYearsPickerDialog picker = new SilpYearsPickerDialog();
				picker.setYearsPickedFeedback(SilpDataTab.this);
				// Passing the current range lets the dialog open on the years already chosen.
				picker.setPreviouslyPickedYears(yearFrom, yearTo);
				picker.show(getActivity().getSupportFragmentManager(),
						"years_picker");
			}
		});
		yearsEdit.setText(buildYearRangeString(yearFrom, yearTo));

		optionsAdapter = new OptionsAdapter();
		optionsList.setAdapter(optionsAdapter);

		return root;
	}

	/**
	 * Returns the adapter's own set rather than a copy, so it reflects later clicks; it also holds
	 * the hidden defaults NEWVERSION and NOINDEX.
	 */
	public Set<SilpImportOptions> getSelectedOptions() {
		return optionsAdapter.getSelected();
	}
	
	/**
	 * Drops hidden entries, so with only the defaults chosen the result holds just TAKSACYJNY.
	 */
	public Set<SilpImportOptions> getSelectedAndVisibleOptions() {
		Set<SilpImportOptions> filtered = new TreeSet<SilpImportOptions>();
		for (SilpImportOptions o : getSelectedOptions()) {
			if (o.visible)
				filtered.add(o);
		}
		return filtered;
	}

	public boolean isUpdateChecked() {
		return isUpdate.isChecked();
	}
	
   public SilpImportConfig getDataRange(){
      Set<SilpImportOptions> options = getSelectedOptions();

      // The array follows the TreeSet's enum declaration order, not click order; for example,
      // choosing MAGAZYN and then PLANY still gives plany before magazyn.
      String[] data = new String[options.size()];

      int i = 0;
      for (SilpImportOptions importOptions : options) {
         data[i++] = importOptions.code;
      }

      SilpImportConfig config = new SilpImportConfig(data, yearFrom, yearTo);
      config.setUpdate(isUpdateChecked());
      return config;
   }

	/**
	 * Kept as the row view's tag so a recycled row reuses its checkbox without another
	 * findViewById.
	 */
	public static class ViewHolder {
		public CheckBox option;
	}

	private class OptionsAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		/**
		 * A TreeSet keeps options in enum order and ignores repeated adds, so checkRules and
		 * selectUpdateOptions can add without checking first.
		 */
		private Set<SilpImportOptions> selectedOptions;
		/**
		 * getCount and the positions passed to getView index this list.
		 */
		private ArrayList<SilpImportOptions> visibleOptions;
		/**
		 * Mirrors the host activity's update flag and only affects which rows getView enables.
		 */
		private boolean inUpdateMode=false;

		public OptionsAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			visibleOptions = SilpImportOptions.getVisible();
			selectedOptions = new TreeSet<SilpImportOptions>();
			// Add the default selected options
			selectedOptions.addAll(SilpImportOptions.getSelected());
		}
		
		public Set<SilpImportOptions> getSelected(){
			return selectedOptions;
		}
		
		public void setInUpdateMode(boolean update){
			inUpdateMode=update;
		}
		
		/**
		 * Replaces the whole selection. With the enum as declared, this yields PLANY, POZYSKANIE,
		 * MAGAZYN, PLANYPROJ, ZLECENIA and ZESTAWIENIA plus the defaults TAKSACYJNY, NEWVERSION
		 * and NOINDEX. Because PLANY needs dates, the year field becomes enabled.
		 */
		public void selectUpdateOptions(){
			visibleOptions = SilpImportOptions.getVisible();
			selectedOptions.clear();
			ArrayList<SilpImportOptions> updateOptions=SilpImportOptions.getUpdateOptions();
			Iterator<SilpImportOptions> iterator=updateOptions.iterator();
			while(iterator.hasNext()){
				// SZKICOWNIK stays clickable in update mode but starts unticked. getUpdateOptions
				// returns a fresh list, so removing from it does not touch the enum.
				if(iterator.next().name().equals(SilpImportOptions.SZKICOWNIK.name())){
					iterator.remove();
				}
			}
			selectedOptions.addAll(updateOptions);			
			selectedOptions.addAll(SilpImportOptions.getSelected());
			refreshDataPickers();
			notifyDataSetChanged();
			getActivity().invalidateOptionsMenu();
		}

		@Override
		public int getCount() {
			return visibleOptions.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final SilpImportOptions item = visibleOptions.get(position);
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.silp_import_list_item, null);
				holder.option = (CheckBox) convertView
						.findViewById(R.id.silp_import_item_checkBox);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.option.setText(getEnumNameFromResources(visibleOptions
					.get(position)));
			
			// Outside update mode every row is enabled; in update mode only options flagged
			// availableInUpdate are.
			if(!inUpdateMode || (inUpdateMode && item.availableInUpdate)){
				holder.option.setEnabled(true);
				holder.option.setClickable(true);
			}
			else{
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
			}
			// Default-selected options are forced on and locked in every mode, so no click can
			// remove them from the set.
			if (item.selected) {
				holder.option.setChecked(true);
				holder.option.setSelected(true);
				holder.option.setEnabled(false);
				holder.option.setClickable(false);
		
			} else {
				holder.option.setSelected(false);
			}
			// A click listener is used instead of a checked-change listener, so the setChecked
			// call below, made while binding a recycled row, does not alter the set.
			holder.option.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					CheckBox chB = (CheckBox) view;

					if (chB.isChecked()) {
						selectedOptions.add(item);
					} else {
						selectedOptions.remove(item);
					}
					
					refreshDataPickers();
					// A full redraw is needed only when checkRules ticked extra options, because
					// the clicked box already shows its own state.
					if(checkRules()){
						optionsAdapter.notifyDataSetChanged();
					}
					invalidateOptionsMenu();
				}
			});

			// A recycled row still carries the previous item's check state, so it is reset from
			// the set each time.
			holder.option.setChecked(selectedOptions.contains(item));

			return convertView;
		}

		/**
		 * Falls back to the constant's name when ResourcesHelper has no label for it.
		 */
		private String getEnumNameFromResources(final Enum<?> e) {
			String ret = ResourcesHelper.getStringForEnum(getActivity(), e);
			if (ret != null)
				return ret;
			return e.name();
		}

		// Adds options required by other selected options; returns true if anything was added
		private boolean checkRules(){
			boolean changed=false;
			// Rules only add options. For example, ticking POZYSKANIE also ticks MAGAZYN, and
			// unticking POZYSKANIE later leaves MAGAZYN ticked.
			if(selectedOptions.contains(SilpImportOptions.POZYSKANIE) && !selectedOptions.contains(SilpImportOptions.MAGAZYN)){
				selectedOptions.add(SilpImportOptions.MAGAZYN);
				changed=true;
			}
			if((selectedOptions.contains(SilpImportOptions.ZLECENIA) || selectedOptions.contains(SilpImportOptions.ZESTAWIENIA))  
				&& !selectedOptions.contains(SilpImportOptions.PLANY)){
				selectedOptions.add(SilpImportOptions.PLANY);
				changed=true;
			}
			
			return changed;
		}

		/**
		 * Ticking PLANY enables the year field, and unticking it disables the field again if no
		 * other chosen option needs dates.
		 */
		private void refreshDataPickers() {
			boolean dateNeeded = false;
			for (SilpImportOptions o : selectedOptions)
				if (o.dateNeeded) {
					dateNeeded = true;
					break;
				}

			yearsEdit.setEnabled(dateNeeded);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The host must be a SilpImportActivity, and the adapter reads its mode back from the
		// activity. Unticking only leaves update mode and keeps the current selection.
		if(isChecked){
			((SilpImportActivity) getActivity()).setUpdate(true);
			optionsAdapter.setInUpdateMode(((SilpImportActivity) getActivity()).isUpdate());
			optionsAdapter.selectUpdateOptions();
		}
		else{
			((SilpImportActivity) getActivity()).setUpdate(false);
			optionsAdapter.setInUpdateMode(((SilpImportActivity) getActivity()).isUpdate());
		}
		// Redraws the rows so their enabled state follows the new mode.
		optionsAdapter.notifyDataSetChanged();
	}
	
	/**
	 * getActivity returns null once the fragment is detached, in which case there is no menu to
	 * refresh.
	 */
	private void invalidateOptionsMenu(){
		if(getActivity()!=null)
			getActivity().invalidateOptionsMenu();
	}

	@Override
	public void onYearsPicked(int from, int to) {
		this.yearFrom= from;
		this.yearTo= to;
		yearsEdit.setText(buildYearRangeString(from, to));
	}

	/**
	 * For example, 2019 and 2021 give "2019 - 2021".
	 */
	private String buildYearRangeString(int dateFrom, int dateTo) {
		return dateFrom + " - " + dateTo;
	}
}
