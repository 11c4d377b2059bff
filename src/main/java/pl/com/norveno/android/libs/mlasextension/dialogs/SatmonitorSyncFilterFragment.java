/*
 * Builds a dialog in which the user picks a date range and then sees which measurement layers
 * SatMonitor reports for syncing, creating or conflict; confirming it launches
 * SatmonitorSyncActivity. The spinner, the date pickers and the filter-off icon write date bounds
 * into params and call loadLayers. LoadLayersAsyncTask then posts the local measurement layers as
 * JSON, parses the four returned arrays into LayerDTO lists plus the static isDataAdmin flag, and
 * onPostExecute binds each non-empty list to its own RecycleViewAdapter. Row checkboxes and popup
 * menus change those same DTOs. The positive button stays disabled until a load succeeds;
 * onClickPositive reads the lists and params from there.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.SyncHttpClient;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SatmonitorSyncActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorSynchronizator;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * Must be attached to a TaxusOrmLiteActivity, because its database helper supplies the local
 * layers and the activity also serves as the HTTP context and UI-thread runner.
 */
public class SatmonitorSyncFilterFragment extends AppCompatDialogFragment implements DatePickerFragment.DateSetupCallback, View.OnClickListener {

    /**
     * Used both to build the spinner's range starts and to parse stored dates back for the date
     * pickers.
     */
    private static final String DATE_FORMAT_PATTERN = "yyyy-MM-dd";
    /**
     * Static, so loads from every instance of this dialog share one worker thread and run strictly
     * in the order they were queued.
     */
    private static final Executor LOAD_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final String DIALOG_PICKER_TAG = "DatePicker";

    public static final String TAG = "SatmonitorSyncFilterFragment";
    /**
     * Appended to a yyyy-MM-dd day so a spinner range starts at that day's first second.
     */
    private static final String START_OF_DAY = " 00:00:00";
    private static final String END_OF_DAY = " 23:59:59";
    private LinearLayout layersToSyncView;
    private RecyclerView layersToSyncRecycleView;
    private LinearLayout layersToCreateInSatMonitorView;
    private RecyclerView layersToCreateInSatMonitorRecycleView;
    private LinearLayout layersToCreateInMLasView;
    private RecyclerView layersToCreateInMLasRecycleView;
    private LinearLayout conflictedLayersView;
    private RecyclerView conflictedLayersRecycleView;
    private TextView dateFromButton;
    private TextView dateToButton;
    private Spinner dateRange;

    private ProgressBar loadingProgressBar;
    private TextView connectionError;
    /**
     * Static and overwritten by each successful server answer; every ViewHolder.bind reads it to
     * decide whether the row menu is shown.
     */
    private static boolean isDataAdmin;
    /**
     * Date bounds for the next load and for the sync intent; null means an open bound. Spinner
     * ranges store "yyyy-MM-dd 00:00:00", picked dates are stored as the picker hands them over.
     */
    protected ExportFilterParameters params = new ExportFilterParameters();
    private ImageView exportFilterOff;
    /**
     * Set in onAttach and cleared in onDetach; supplies the DB helper for the layer query and is
     * the context for the HTTP post.
     */
    private TaxusOrmLiteActivity<MetaDatabaseHelper> activity;
    /**
     * The four lists stay null until a load parses the server answer; onResume, onPostExecute and
     * the positive button depend on that null state.
     */
    private List<LayerDTO> layersToSync;
    private List<LayerDTO> layersToCreateInSatMonitor;
    private List<LayerDTO> layersToCreateInMLas;
    private List<LayerDTO> conflictedLayers;
    /**
     * Request code handed to requestPermissions when the storage permission is missing.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12350;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // requireNonNull throws here if the fragment is not attached to an activity.
        LayoutInflater inflater = Objects.requireNonNull(getActivity()).getLayoutInflater();
        View view = inflater.inflate(R.layout.satmonitor_sync_filter_fragment, null);

        // On API 23 and above a missing permission is also requested; dismiss() is then called,
        // and building continues below.
        if (!isStoragePermissionGranted(this.getActivity())) {
            this.dismiss();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.measurement_satmonitor_sync_settings_title);

        layersToSyncView = view.findViewById(R.id.layers_to_sync_view);
        layersToSyncRecycleView = view.findViewById(R.id.layers_to_sync);
        // Each of the four sections gets its own vertical LinearLayoutManager, since one layout
        // manager cannot be attached to two RecyclerViews, plus a divider matching that
        // orientation.
        RecyclerView.LayoutManager layersToSyncManager = new LinearLayoutManager(activity);
        DividerItemDecoration dividerItemDecorationLTS = new DividerItemDecoration(activity,
                ((LinearLayoutManager)layersToSyncManager).getOrientation());
        layersToSyncRecycleView.addItemDecoration(dividerItemDecorationLTS);
        layersToSyncRecycleView.setLayoutManager(layersToSyncManager);

        layersToCreateInSatMonitorView = view.findViewById(R.id.layers_to_create_in_satmonitor_view);
        layersToCreateInSatMonitorRecycleView = view.findViewById(R.id.layers_to_create_in_satmonitor);
        RecyclerView.LayoutManager layersToCreateInSatMonitorManager = new LinearLayoutManager(activity);
        DividerItemDecoration dividerItemDecorationLCISM = new DividerItemDecoration(activity,
                ((LinearLayoutManager)layersToCreateInSatMonitorManager)
                        .getOrientation());
        layersToCreateInSatMonitorRecycleView.addItemDecoration(dividerItemDecorationLCISM);
        layersToCreateInSatMonitorRecycleView.setLayoutManager(layersToCreateInSatMonitorManager);

        layersToCreateInMLasView = view.findViewById(R.id.layers_to_create_in_mlas_view);
        layersToCreateInMLasRecycleView = view.findViewById(R.id.layers_to_create_in_mlas);
        RecyclerView.LayoutManager layersToCreateInMLasManager = new LinearLayoutManager(activity);
        DividerItemDecoration dividerItemDecorationLCIML = new DividerItemDecoration(activity,
                ((LinearLayoutManager)layersToCreateInMLasManager)
                        .getOrientation());
        layersToCreateInMLasRecycleView.addItemDecoration(dividerItemDecorationLCIML);
        layersToCreateInMLasRecycleView.setLayoutManager(layersToCreateInMLasManager);

        conflictedLayersView = view.findViewById(R.id.conflicted_layers_view);
        conflictedLayersRecycleView = view.findViewById(R.id.conflicted_layers);
        RecyclerView.LayoutManager conflictedLayersManager = new LinearLayoutManager(activity);
        DividerItemDecoration dividerItemDecorationCL = new DividerItemDecoration(activity,
                ((LinearLayoutManager)conflictedLayersManager)
                        .getOrientation());
        conflictedLayersRecycleView.addItemDecoration(dividerItemDecorationCL);
        conflictedLayersRecycleView.setLayoutManager(conflictedLayersManager);

        // Shown by onPostExecute when the lists are still null; its text is set in onFailure.
        connectionError = view.findViewById(R.id.connection_error);
        loadingProgressBar = view.findViewById(R.id.measurement_export_dialog_layers_loading);
        exportFilterOff = view.findViewById(R.id.measurement_export_filter_off);
        // The fragment itself handles clicks for the filter-off icon and both date buttons;
        // onClick tells them apart by view id.
        exportFilterOff.setOnClickListener(this);


        dateFromButton = view.findViewById(R.id.dateFromButton);
        dateFromButton.setOnClickListener(this);
        dateToButton = view.findViewById(R.id.dateToButton);
        dateToButton.setOnClickListener(this);

        // The order here fixes the positions in the switch below: 0 from last sync, 1 to 4 fixed
        // day ranges, 5 whole range, 6 chosen range.
        String[] arraySpinner = new String[] {
                getString(R.string.from_last_sync),
                getString(R.string.last_week),
                getString(R.string.last_2_weeks),
                getString(R.string.last_month),
                getString(R.string.last_2_months),
                getString(R.string.whole_range),
                getString(R.string.chosen_range)
        };
        this.dateRange = view.findViewById(R.id.date_range);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                requireContext(), android.R.layout.simple_spinner_item, arraySpinner);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        dateRange.setAdapter(adapter);

        // A Spinner also reports its initial selection, so position 0 normally triggers the first
        // load as soon as the dialog is laid out.
        dateRange.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The calendar starts at the current time; cases 1 to 4 move it back by days. For
                // example, case 3 subtracts 30 days, formats the day as yyyy-MM-dd and appends
                // START_OF_DAY, and sets dateTo to null, leaving no upper bound.
                Date currentTimeStamp = new Date(System.currentTimeMillis());
                Calendar cal = Calendar.getInstance();
                cal.setTime(currentTimeStamp);
                SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN);

                switch (position) {
                    // params is left untouched here; in last-sync mode each layer's own stored
                    // sync date is used instead of the dialog's range.
                    case 0:
                        loadLayers(true);
                        break;
                    case 1:
                        cal.add(Calendar.DATE, -7);
                        params.setDateTo(null);
                        params.setDateFrom(format.format(cal.getTime()) + START_OF_DAY);
                        loadLayers(false);
                        break;
                    case 2:
                        cal.add(Calendar.DATE, -14);
                        params.setDateTo(null);
                        params.setDateFrom(format.format(cal.getTime()) + START_OF_DAY);
                        loadLayers(false);
                        break;
                    case 3:
                        cal.add(Calendar.DATE, -30);
                        params.setDateTo(null);
                        params.setDateFrom(format.format(cal.getTime()) + START_OF_DAY);
                        loadLayers(false);
                        break;
                    case 4:
                        cal.add(Calendar.DATE, -60);
                        params.setDateTo(null);
                        params.setDateFrom(format.format(cal.getTime()) + START_OF_DAY);
                        loadLayers(false);
                        break;
                    case 5:
                        params.setDateTo(null);
                        params.setDateFrom(null);
                        loadLayers(false);
                        break;
                    // Returns before the hiding block below and starts no load; loading waits
                    // until a date is picked in onDatePicked.
                    case 6:
                        dateFromButton.setVisibility(View.VISIBLE);
                        dateToButton.setVisibility(View.VISIBLE);
                        exportFilterOff.setVisibility(View.VISIBLE);
                        return;
                }

                // Reached by every case except 6, so choosing a preset range hides the manual date
                // controls again.
                dateFromButton.setVisibility(View.GONE);
                dateToButton.setVisibility(View.GONE);
                exportFilterOff.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });
        // The positive button's label and action are set in setPositiveButton; the button itself
        // is switched off in onStart.
        setPositiveButton(builder);
        builder.setNegativeButton(R.string.cancel, null);
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // DialogFragment shows the dialog in super.onStart, so the button exists from this point
        // on; disabling it keeps a sync from starting before any layer list has loaded.
        Button b = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        b.setEnabled(false);
    }

    protected void loadLayers(boolean fromLastSync) {
        // A new task is created for each request; fromLastSync chooses per-layer sync dates over
        // the dates in params, both for the request and for the counts of vectors to send.
        LoadLayersAsyncTask task = new LoadLayersAsyncTask(fromLastSync);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // one load after the other, so the last asked for gives the lists
            task.executeOnExecutor(LOAD_EXECUTOR);
        } else {
            task.execute();
        }
    }

    /**
     * An AlertDialog closes itself after a button press, so onClickPositive runs while the dialog
     * is being dismissed.
     */
    protected void setPositiveButton(AlertDialog.Builder builder) {
        builder.setPositiveButton(R.string.satmonitor_sync_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickPositive();
                    }
                });
    }

    private void onClickPositive() {
        // The lists are read without null checks; the positive button is only enabled after a load
        // has filled them. conflictedLayers and layersToCreateInSatMonitor marked for deletion are
        // not put in the bundle.
        Intent intent = new Intent(getActivity(),SatmonitorSyncActivity.class);
        final Bundle bundle = new Bundle();
        bundle.putSerializable("layers_to_sync", (Serializable) getSelectedLayersFrom(layersToSync));
        bundle.putSerializable("layers_to_create_in_mlas", (Serializable) getSelectedLayersFrom(layersToCreateInMLas));
        bundle.putSerializable("layers_to_create_in_satmonitor", (Serializable) getSelectedLayersFrom(layersToCreateInSatMonitor));
        List<LayerDTO> layersToDelete = new ArrayList<>();
        // The delete list is gathered from the sync and create-in-MLas lists only, independent of
        // which layers are selected.
        layersToDelete.addAll(getLayersToDelete(layersToSync));
        layersToDelete.addAll(getLayersToDelete(layersToCreateInMLas));
        bundle.putSerializable("layers_to_delete", (Serializable) layersToDelete);
        intent.putExtra("BUNDLE", bundle);
        // The dates come from params in both modes; in last-sync mode they may still be the values
        // of an earlier range choice, while per-layer dates travel inside each LayerDTO.
        intent.putExtra("date_from", params.getDateFrom());
        intent.putExtra("date_to", params.getDateTo());
        // Started from the activity, not the fragment, so the result with SYNC_REQUEST_CODE goes
        // back to the activity.
        getActivity().startActivityForResult(intent, SatmonitorSynchronizator.SYNC_REQUEST_CODE);
    }

    @NonNull
    private List<LayerDTO> getSelectedLayersFrom(List<LayerDTO> list)
    {
        // Keeps layers that are checked and not marked for deletion. A layer with isSelected true
        // and toDelete true lands only in the delete list, never in both.
        List<LayerDTO> result = new ArrayList<>();
        for (LayerDTO layerDTO : list)
        {
            if (layerDTO.isSelected && !layerDTO.toDelete)
            {
                result.add(layerDTO);
            }
        }
        return result;
    }

    @NonNull
    private List<LayerDTO> getLayersToDelete(List<LayerDTO> list)
    {
        // Selection is ignored here; only the toDelete flag set through the row menu counts.
        List<LayerDTO> result = new ArrayList<>();
        for (LayerDTO layerDTO : list)
        {
            if (layerDTO.toDelete)
            {
                result.add(layerDTO);
            }
        }
        return result;
    }

    /**
     * onResume runs after onStart, so the button disabled there is enabled again here once the
     * layers are loaded; until then the load's answer enables it.
     */
    @Override
    public void onResume() {
        super.onResume();
        Button b = ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
        b.setEnabled(layersToSync != null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Any other host activity fails at attach time; the generic cast below is unchecked, so
        // the helper type is assumed.
        if(!(activity instanceof TaxusOrmLiteActivity)) {
            throw new IllegalStateException(TAG + " must be attached to "+ TaxusOrmLiteActivity.class.getSimpleName());
        }
        this.activity = (TaxusOrmLiteActivity<MetaDatabaseHelper>) activity;
    }

    @Override
    public void onDetach() {
        // Cleared so the fragment no longer holds the detached activity; later uses of this field
        // would see null.
        this.activity = null;
        super.onDetach();
    }

    @Override
    public void onDatePicked(DateRange range, String dateText) {
        exportFilterOff.setVisibility(View.VISIBLE);

        if (range == DateRange.TO) {
            dateToButton.setText(dateText.replace('-', '/'));
            params.setDateTo(dateText);
        } else {
            dateFromButton.setText(dateText.replace('-', '/'));
            params.setDateFrom(dateText);
        }
        loadLayers(false);
    }

    @Override
    public void onClick(View v) {
        // Clears both bounds, resets both labels and reloads the whole range; the icon is only
        // made INVISIBLE here, while the spinner hides it with GONE.
        if (v.getId() == R.id.measurement_export_filter_off) {
            v.setVisibility(View.INVISIBLE);
            dateToButton.setText(R.string.no_date);
            dateFromButton.setText(R.string.no_date);

            params.setDateTo(null);
            params.setDateFrom(null);
            loadLayers(false);

        } else {
            FragmentManager fm = getActivity().getSupportFragmentManager();
            DialogFragment datePickerFragment;
            // The end-date picker gets today's date and the parsed start date, which is null when
            // no start is set.
            if (v.getId() == R.id.dateToButton) {
                Date date = Calendar.getInstance().getTime();
                datePickerFragment = new DatePickerFragment(this, DateRange.TO, date, getDateFrom());
            } else {
                // The start-date picker gets the chosen end date, or today when none is set.
                datePickerFragment = new DatePickerFragment(this, DateRange.FROM, getCurrentDateOrDateTo());
            }
            datePickerFragment.show(fm, DIALOG_PICKER_TAG);
        }
    }

    /**
     * DateFormat.parse reads only as much of the text as the pattern needs, so "yyyy-MM-dd
     * 00:00:00" parses to that day. Returns null when the start is unset, empty or cannot be
     * parsed.
     */
    private Date getDateFrom() {
        Calendar cal = Calendar.getInstance();
        if ((params.getDateFrom() != null) && !params.getDateFrom().isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN, new Locale("pl"));
            try {
                cal.setTime(format.parse(params.getDateFrom()));
                return cal.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Never returns null: an unset, empty or unparsable end date falls back to the current moment.
     */
    private Date getCurrentDateOrDateTo() {
        Calendar cal = Calendar.getInstance();
        Date date = cal.getTime();
        if ((params.getDateTo() != null) && !params.getDateTo().isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT_PATTERN, new Locale("pl"));
            try {
                cal.setTime(format.parse(params.getDateTo()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return cal.getTime();
    }

    /**
     * On API 23 and above a denial also asks the user; the answer arrives in the activity's
     * permission callback with PICKER_REQUEST_STORAGE_PERMISSION, and this call has already
     * returned false.
     */
    public boolean isStoragePermissionGranted(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {
                Log.v(TAG, "Permission is revoked");
                activity.requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    /**
     * Used only for rows of the sync list, the only adapter with both showAccessCd and
     * showToDelete, so only that RecyclerView is refreshed. Items are matched by title, not id;
     * item 0 is checked for access "A", item 1 otherwise, and item 2 mirrors toDelete.
     */
    private void openMenuWithDelete(ImageView menu, final LayerDTO layerDTO) {
        PopupMenu popup = new PopupMenu(requireContext(), menu);
        popup.getMenuInflater().inflate(R.menu.menu_satmonitor_dialog_with_delete, popup.getMenu());
        if ("A".equals(layerDTO.accessCd))
            popup.getMenu().getItem(0).setChecked(true);
        else
            popup.getMenu().getItem(1).setChecked(true);
        popup.getMenu().getItem(2).setChecked(layerDTO.toDelete);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The new values are taken from the checkmark before it flips: an unchecked delete
                // item sets toDelete and isSelected to true, and pressing it again sets both back
                // to false.
                if (getString(R.string.satmonitor_delete).equals(item.getTitle())) {
                    layerDTO.toDelete = !item.isChecked();
                    layerDTO.isSelected = !item.isChecked();
                }
                if (getString(R.string.satmonitor_public).equals(item.getTitle())) {
                    layerDTO.accessCd = "A";
                }
                if (getString(R.string.satmonitor_private).equals(item.getTitle())) {
                    layerDTO.accessCd = "O";
                }
                // The refresh is posted so it runs after this menu callback, redrawing the
                // strike-through and access icon.
                layersToSyncRecycleView.post(new Runnable() {
                    @Override
                    public void run() {
                        layersToSyncRecycleView.getAdapter().notifyDataSetChanged();
                    }
                });

                // The checkmark is flipped by hand because the menu does not do it; returning
                // false reports the click as not consumed.
                item.setChecked(!item.isChecked());
                return false;
            }
        });
        popup.show();
    }

    /**
     * Variant without the delete item, reached only from rows of the create-in-SatMonitor list,
     * whose adapter has showAccessCd without showToDelete.
     */
    private void openMenu(ImageView menu, final LayerDTO layerDTO) {
        PopupMenu popup = new PopupMenu(requireContext(), menu);
        popup.getMenuInflater().inflate(R.menu.menu_satmonitor_dialog, popup.getMenu());
        if ("A".equals(layerDTO.accessCd))
            popup.getMenu().getItem(0).setChecked(true);
        else
            popup.getMenu().getItem(1).setChecked(true);
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (getString(R.string.satmonitor_public).equals(item.getTitle())) {
                    layerDTO.accessCd = "A";
                }
                if (getString(R.string.satmonitor_private).equals(item.getTitle())) {
                    layerDTO.accessCd = "O";
                }
                layersToCreateInSatMonitorRecycleView.post(new Runnable() {
                    @Override
                    public void run() {
                        layersToCreateInSatMonitorRecycleView.getAdapter().notifyDataSetChanged();
                    }
                });

                item.setChecked(!item.isChecked());

                return false;
            }
        });
        popup.show();
    }

    /**
     * The adapters in use are sync (false, true, true), create in SatMonitor (false, true, false),
     * create in MLas (false, false, false) and conflicted (true, false, false). isConflicted picks
     * the row layout, and the other two flags choose the menu variant.
     */
    class RecycleViewAdapter extends RecyclerView.Adapter<RecycleViewAdapter.ViewHolder> {
        private List<LayerDTO> data = new ArrayList<>();
        private boolean isConflicted = false;
        private boolean showAccessCd = false;
        private boolean showToDelete = true;

        /**
         * Keeps the caller's list itself, so checkbox and menu changes write into the fragment's
         * lists that onClickPositive later reads.
         */
        public void setData(List<LayerDTO> data) {
            this.data = data;
            notifyDataSetChanged();
        }

        public RecycleViewAdapter(boolean isConflicted, boolean showAccessCd, boolean showToDelete) {
            this.isConflicted = isConflicted;
            this.showAccessCd = showAccessCd;
            this.showToDelete = showToDelete;
        }

        @Override
        @NonNull
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(parent.getContext())
                    .inflate(isConflicted ? R.layout.satmonitor_sync_filter_row_conflicted : R.layout.satmonitor_sync_filter_row,
                            parent, false);

            // The flags are copied into each holder, where bind uses them for menu visibility and
            // the menu variant.
            return new ViewHolder(layout, showAccessCd, showToDelete);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            LayerDTO layer = data.get(position);
            holder.bind(layer);
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            private final boolean showAccessCd;
            private final boolean showToDelete;

            public ViewHolder(@NonNull View itemView, boolean showAccessCd, boolean showToDelete) {
                super(itemView);
                this.showAccessCd = showAccessCd;
                this.showToDelete = showToDelete;
            }

            /**
             * Rows are recycled, so every property that can differ between layers is set again on
             * each bind.
             */
            public void bind(final LayerDTO layerDTO) {
                String layerName;
                final ImageView menu = itemView.findViewById(R.id.menu_image);
                // Needs a data-admin account, a layer this user created, and at least one menu
                // option; rows of the MLas and conflicted lists never show it. INVISIBLE keeps the
                // icon's space in the row.
                if (isDataAdmin && layerDTO.isCreator && (showToDelete || showAccessCd))
                    menu.setVisibility(View.VISIBLE);
                else
                    menu.setVisibility(View.INVISIBLE);
                menu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With neither flag set the click does nothing, which matches the icon
                        // being hidden in that case.
                        if (showAccessCd && showToDelete) {
                            openMenuWithDelete(menu, layerDTO);
                        }
                        else if (showAccessCd) {
                            openMenu(menu, layerDTO);
                        }
                    }
                });

                // Only access code "A" gets the public icon; every other code, including null,
                // gets the private one.
                ImageView accessCd = itemView.findViewById(R.id.layer_access_cd);
                if ("A".equals((layerDTO.accessCd)))
                    accessCd.setImageResource(R.drawable.ic_satmonitor_public_layer);
                else
                    accessCd.setImageResource(R.drawable.ic_satmonitor_private_layer);

                // A count of zero is shown as empty text rather than "0".
                TextView originalVectorCount = itemView.findViewById(R.id.vectors_to_send);
                originalVectorCount.setText(layerDTO.vectorsToSend == 0 ? "" : String.valueOf(layerDTO.vectorsToSend));

                TextView vectorCount = itemView.findViewById(R.id.vectors_to_download);
                vectorCount.setText(layerDTO.vectorsToDownload == 0 ? "" : String.valueOf(layerDTO.vectorsToDownload));

                // Layers whose measureGroup is anything but "pomiary" get the " (n)" suffix,
                // mirroring the mapping made in prepareJSONRequest.
                layerName = layerDTO.layerName + (layerDTO.measureGroup.equals("pomiary") ? "" : " (n)");

                // For example, a layerCRS of 4326 in a project using 2180 appends " (EPSG: 4326)",
                // clears the selection and disables the checkbox; a null layerCRS counts as
                // matching.
                int currentProjectCRS = AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName());
                if (layerDTO.layerCRS != null && currentProjectCRS != layerDTO.layerCRS)
                    layerName += " (EPSG: " + layerDTO.layerCRS + ")";

                final CheckBox name = itemView.findViewById(R.id.layer_name);

                // setPaintFlags replaces all flags, so a recycled row that was struck through is
                // reset when this layer is not marked for deletion.
                if (layerDTO.toDelete) {
                    name.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                }
                else {
                    name.setPaintFlags(Paint.LINEAR_TEXT_FLAG);
                }

                // Forcing isSelected to false on every bind keeps a layer in another CRS from
                // being sent even if it was selected earlier.
                if (layerDTO.layerCRS != null && currentProjectCRS != layerDTO.layerCRS) {
                    layerDTO.isSelected = false;
                    name.setEnabled(false);
                }
                else {
                    name.setEnabled(true);
                }
                name.setText(layerName);

                // The new listener replaces the recycled view's old one before setChecked below,
                // so the old listener cannot write this row's state into the previous layer's DTO;
                // setChecked then only writes the layer's own value back.
                name.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        layerDTO.isSelected = b;
                    }
                });

                name.setChecked(layerDTO.isSelected);
            }
        }
    }

    /**
     * Runs on LOAD_EXECUTOR. The background step fills the fragment's lists, and onPostExecute
     * shows them on the UI thread.
     */
    private class LoadLayersAsyncTask extends AsyncTask<Void, Void, Void> {

        private final boolean fromLastSync;

        public LoadLayersAsyncTask(boolean fromLastSync) {
            this.fromLastSync = fromLastSync;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A new client per load carries the stored SatMonitor login and password as
                // request headers.
                SyncHttpClient syncClient = new SyncHttpClient();
                syncClient.addHeader(getString(R.string.satmonitor_header_login),
                        SatMonitorPersister.getUsername(getActivity()));
                syncClient.addHeader(getString(R.string.satmonitor_header_password),
                        SatMonitorPersister.getPassword(getActivity()));
                // The body lists the local measurement layers read through the activity's helper;
                // an SQLException there skips the request, so the lists keep their earlier values.
                String jsonRequest = prepareJSONRequest(QueryHelper.getMeasurementLayersWithData(activity.getHelper()));
                StringEntity entity = new StringEntity(jsonRequest, "UTF-8");
                // SyncHttpClient blocks and calls the handler on this worker thread, so the lists
                // are set before onPostExecute runs. The URL is the stored base URL with port
                // followed by the status path.
                syncClient.post(activity, String.format("%s%s",
                        SatMonitorPersister.getBaseUrlWithPort(requireContext()),
                        getString(R.string.satmonitor_url_status)),
                        entity, "application/json",
                        new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, final byte[] responseBody) {
                        // Decoded with the platform's default charset.
                        String responseString = new String(responseBody);
                        try {
                            JSONObject jsonResponse = new JSONObject(responseString);
                            // All four arrays and isDataAdmin are read before any list is
                            // replaced, so a missing key throws here and leaves the lists and the
                            // button as they were.
                            JSONArray layersToSyncData = jsonResponse.getJSONArray("layersToSync");
                            JSONArray layersToCreateInSatMonitorData = jsonResponse.getJSONArray("layersToCreateInSatMonitor");
                            JSONArray layersToCreateInMLasData = jsonResponse.getJSONArray("layersToCreateInMLas");
                            JSONArray conflictedLayersData = jsonResponse.getJSONArray("conflictedLayers");
                            isDataAdmin = jsonResponse.getBoolean("isDataAdmin");

                            layersToSync = fromJSONToObject(layersToSyncData, false, true);
                            layersToCreateInSatMonitor = fromJSONToObject(layersToCreateInSatMonitorData, true, false);
                            layersToCreateInMLas = fromJSONToObject(layersToCreateInMLasData, false, false);
                            conflictedLayers = fromJSONToObject(conflictedLayersData, false, false);
                            // The handler runs on the worker thread, so enabling the button is
                            // handed to the UI thread.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onFailure(final int statusCode, Header[] headers, final byte[] responseBody, Throwable error) {
                        // The status and any body are logged between markers before the UI is
                        // updated.
                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: " + statusCode);
                        if (responseBody != null && responseBody.length > 0) {
                            Log.w(TAG, "responseBody: " + new String(responseBody));
                        }
                        Log.w(TAG, "------=================== END =======================----------");
                        // The button and the error text are set on the UI thread
                        connectionError.post(new Runnable() {
                            @Override
                            public void run() {
                                ((AlertDialog) getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                String responseString = (responseBody != null && responseBody.length > 0) ?
                                        new String(responseBody) : "";

                                // A 403 answer changes the text only for the two known license
                                // bodies, compared without case; any other 403 body leaves the
                                // text as it was.
                                if(statusCode == 403) {
                                    if("LICENSE_EXPIRED".equalsIgnoreCase(responseString)) {
                                        connectionError.setText(R.string.licence_is_expired);
                                    }
                                    else if("LICENSE_NOT_FOUND".equalsIgnoreCase(responseString)) {
                                        connectionError.setText(R.string.no_licence);
                                    }
                                }
                                else if (statusCode == 401) {
                                    // A 401 also removes the stored user, so the next attempt
                                    // starts without saved credentials.
                                    connectionError.setText(R.string.wrong_username_or_password);
                                    SatMonitorPersister.deleteUser(requireContext());
                                }
                                else {
                                    connectionError.setText(R.string.cannot_connect_to_the_server);
                                }
                            }
                        });
                    }
                });

            } catch (SQLException e) {
                // Logged and skipped; onPostExecute then shows the error text if no earlier load
                // filled the lists.
                Log.w(TAG, "Cannot retrieve measurement layers: " + e.getMessage() + ", skipping");
            } catch (JSONException | UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Each layer's data is cast to LayerVector, and every entry is sent with accessCd "O" and
         * creator as the string "true".
         */
        private String prepareJSONRequest(List<Layer> layers) throws JSONException {
            JSONObject jsonRequest = new JSONObject();
            JSONArray layersData = new JSONArray();
            for (Layer layer : layers) {
                JSONObject layerData = new JSONObject();
                layerData.put("layerName", layer.getName());
                layerData.put("layerFile", ((LayerVector) layer.getData()).getDataTableName());
                layerData.put("accessCd", "O");
                layerData.put("creator", "true");
                // In last-sync mode the window runs from the layer's stored sync time to now, with
                // milliseconds. Otherwise params is used, and a null bound makes JSONObject.put
                // remove the key, so it is left out of the request.
                if (fromLastSync) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    String syncTo = sdf.format(new Date());
                    layerData.put("syncFrom", SatMonitorPersister.getSyncDateTimeForLayer(((LayerVector) layer.getData()).getDataTableName(), requireContext()));
                    layerData.put("syncTo", syncTo);
                } else {
                    layerData.put("syncFrom", params.getDateFrom());
                    layerData.put("syncTo", params.getDateTo());
                }
                String surveyWriteMode = ((LayerVector) layer.getData()).getSurveyWriteMode().name();
                // READ_WRITE layers are sent as "pomiary" and every other write mode as "namiary";
                // bind adds " (n)" to the latter.
                layerData.put("measureGroup", "READ_WRITE".equals(surveyWriteMode) ? "pomiary" : "namiary");

                // Lists each attribute's column name, type and length, the same three fields
                // fromJSONToObject reads back.
                JSONArray attributes = new JSONArray();
                for (LayerVectorAttribute attribute : ((LayerVector)layer.getData()).getAttributes()) {
                    JSONObject attributeData = new JSONObject();
                    attributeData.put("fieldName", attribute.getColumnName());
                    attributeData.put("fieldType", attribute.getType());
                    attributeData.put("fieldLength", attribute.getLength());
                    attributes.put(attributeData);
                }
                layerData.put("attributes", attributes);

                layersData.put(layerData);
            }
            jsonRequest.put("layers", layersData);
            return jsonRequest.toString();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            loadingProgressBar.setVisibility(View.GONE);
            if (layersToSync == null || layersToCreateInSatMonitor == null || layersToCreateInMLas == null || conflictedLayers == null) {
                connectionError.setVisibility(View.VISIBLE);
            } else {
                if (!layersToSync.isEmpty()) {
                    layersToSyncView.setVisibility(View.VISIBLE);
                    // The sync list is the only one whose rows offer the delete option.
                    RecycleViewAdapter adapter = new RecycleViewAdapter(false, true, true);
                    layersToSyncRecycleView.setAdapter(adapter);
                    adapter.setData(layersToSync);
                }
                if (!layersToCreateInSatMonitor.isEmpty()) {
                    layersToCreateInSatMonitorView.setVisibility(View.VISIBLE);
                    RecycleViewAdapter adapter = new RecycleViewAdapter(false, true, false);
                    layersToCreateInSatMonitorRecycleView.setAdapter(adapter);
                    adapter.setData(layersToCreateInSatMonitor);
                }
                if (!layersToCreateInMLas.isEmpty()) {
                    layersToCreateInMLasView.setVisibility(View.VISIBLE);
                    RecycleViewAdapter adapter = new RecycleViewAdapter(false, false, false);
                    layersToCreateInMLasRecycleView.setAdapter(adapter);
                    adapter.setData(layersToCreateInMLas);
                }
                if (!conflictedLayers.isEmpty()) {
                    conflictedLayersView.setVisibility(View.VISIBLE);
                    RecycleViewAdapter adapter = new RecycleViewAdapter(true, false, false);
                    conflictedLayersRecycleView.setAdapter(adapter);
                    adapter.setData(conflictedLayers);
                }
            }
        }

        /**
         * isLocal counts every local geometry of the layer; last-sync mode counts from the layer's
         * stored sync time to now; otherwise the dialog's range is used, with a null filter when
         * both bounds are unset. For example, selected true, 0 to download, 5 to send and a null
         * layerCRS leaves the layer selected.
         */
        private List<LayerDTO> fromJSONToObject(JSONArray layersJSON, boolean isLocal, boolean selected) throws JSONException {
            List<LayerDTO> result = new ArrayList<>();
            // read once for the list, not for each layer
            int currentProjectCRS = AppProperties.getInstance().getCrsForProject(AppProperties.getInstance().getCurrentProjectName());
            for (int i = 0; i < layersJSON.length(); i++) {
                LayerDTO layerDTO = new LayerDTO();
                JSONObject layerJSON = layersJSON.getJSONObject(i);
                layerDTO.layerName = layerJSON.getString("layerName");
                layerDTO.layerFile = layerJSON.getString("layerFile");
                layerDTO.accessCd = layerJSON.getString("accessCd");
                layerDTO.isCreator = layerJSON.getBoolean("creator");
                layerDTO.measureGroup = layerJSON.getString("measureGroup");
                // isNull is also true for a missing key, so an absent count becomes 0 and an
                // absent CRS becomes null.
                layerDTO.vectorsToDownload = layerJSON.isNull("vectorsToDownload") ? 0 : layerJSON.getInt("vectorsToDownload");
                layerDTO.layerCRS = layerJSON.isNull("layerCRS") ? null : layerJSON.getInt("layerCRS");

                if(isLocal) {
                    layerDTO.vectorsToSend = AMLDatabase.getInstance().getNumberOfGeometries(layerDTO.layerFile);
                } else if (fromLastSync) {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    String syncTo = sdf.format(new Date());
                    String syncFrom = SatMonitorPersister.getSyncDateTimeForLayer(layerDTO.layerFile, requireContext());
                    // This local params shadows the fragment's field and applies only to this
                    // layer's count.
                    ExportFilterParameters params = new ExportFilterParameters(syncFrom, syncTo);
                    layerDTO.vectorsToSend = AMLDatabase.getInstance().getNumberOfGeometries(layerDTO.layerFile, params);
                    layerDTO.syncFrom = syncFrom;
                } else {
                    layerDTO.vectorsToSend = AMLDatabase.getInstance().getNumberOfGeometries(layerDTO.layerFile,
                            (params.getDateFrom() == null && params.getDateTo() == null) ? null :
                            new ExportFilterParameters(params.getDateFrom(), params.getDateTo()));
                    // Both bounds are copied into the DTO, so each layer carries the window that
                    // its count was taken over.
                    layerDTO.syncFrom = params.getDateFrom();
                    layerDTO.syncTo = params.getDateTo();
                }

                // Layers with nothing to transfer are never pre-selected, even in a list that asks
                // for selection, nor layers in another CRS than the project's, as their rows show.
                if (selected && (layerDTO.vectorsToDownload != 0 || layerDTO.vectorsToSend != 0)
                        && (layerDTO.layerCRS == null || currentProjectCRS == layerDTO.layerCRS)) {
                    layerDTO.isSelected = true;
                }

                // Attributes are required for every layer; a missing array or field throws and
                // aborts the whole list.
                JSONArray attributesJSON = layerJSON.getJSONArray("attributes");
                List<AttributeDTO> attributes = new ArrayList<>();
                for (int j = 0; j < attributesJSON.length(); j++) {
                    JSONObject attributeJSON = attributesJSON.getJSONObject(j);
                    AttributeDTO attributeDTO = new AttributeDTO();
                    attributeDTO.fieldName = attributeJSON.getString("fieldName");
                    attributeDTO.fieldType = attributeJSON.getString("fieldType");
                    attributeDTO.fieldLength = attributeJSON.getInt("fieldLength");
                    attributes.add(attributeDTO);
                }
                layerDTO.attribute = attributes;

                result.add(layerDTO);
            }
            return result;
        }

    }

}
