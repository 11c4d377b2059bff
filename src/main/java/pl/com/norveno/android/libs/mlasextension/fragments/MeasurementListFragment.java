/*
 * Lists the current map's measurement layers in a single-choice list whose rows stay index-aligned
 * with the layers field, and offers per-layer actions and ways to add layers. New layers come from
 * the layer editor, a picked shapefile or a picked zip package. The file picker reports back
 * through onFilePicked, and the state field records which picker was opened so the file is
 * imported the right way. Imports run in VectorAndRasterImporterService, whose finish broadcast
 * triggers a toast and a reload of the map's layers. loadLayers rebuilds the list from the
 * database and reapplies the remembered selection.
 */
package pl.com.norveno.android.libs.mlasextension.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.commons.dialogs.NewFilePickerDialog;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.FastXmlMetaSurveyParser;
import pl.com.norveno.android.libs.mapdata.dataimport.metasurveyparser.LayerMetaSurveyData;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlas.activities.AttributesFilterActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.LayerEditorActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.mlasextension.activities.MeasurementRecordsActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.commons.AttributesFilterSelectionParams;
import pl.com.norveno.android.services.UnzipTask;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

/**
 * The measurement (survey) layers of the current map in the drawer: a tap offers the layer's
 * records, its editor and its removal; new layers come from the editor, a shapefile or a
 * measurement package.
 */
public class MeasurementListFragment extends BaseMeasurementListFragment implements NewFilePickerDialog.NewOnFilePickedListener {

    /**
     * What a file picked now is for.
     */
    protected enum SurveyManageState {
        /**
         * NONE also marks a read-only shapefile import, since onFilePicked treats any state other
         * than NEW as read-only.
         */
        NONE,
        NEW,
        /**
         * A zip package that is unzipped and imported as a group of layers.
         */
        FROM_PROJECT
    }

    /**
     * Set just before a picker opens, and reset to NONE once a file is picked or the picker is
     * cancelled.
     */
    protected SurveyManageState state = SurveyManageState.NONE;
    /**
     * Same order as the adapter's names, so a row position indexes this list directly.
     */
    private final List<MapLayer> layers = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView list;
    /**
     * Id of the marked layer, or null when none is marked or the marked layer is gone.
     */
    private Integer selectedLayerId;

    private final BroadcastReceiver importReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY);
            // On success, any error text from the service is replaced; on failure that text is
            // shown, or a generic one when the service sent none.
            if (intent.getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false)) {
                message = getString(R.string.measurement_drawer_layer_added);
                activity.reloadTopLayers();
            }
            Toast.makeText(context, message != null ? message : getString(R.string.import_data_failed), Toast.LENGTH_LONG).show();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_measurement_list, container, false);
        // The activated layout draws the checked state that setSelectedLayerId sets on a row.
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_activated_1, new ArrayList<String>());
        list = view.findViewById(R.id.measurement_layers_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
                showLayerOptions(layers.get(position));
            }
        });
        view.findViewById(R.id.measurement_new_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The editor class comes from the host activity, which must be an
                // MLasExtendedMainActivity; its result arrives under ADD_LAYER_REQUEST.
                startActivityForResult(new Intent(getActivity(), ((MLasExtendedMainActivity) activity).getLayerEditorClass()), ADD_LAYER_REQUEST);
            }
        });
        view.findViewById(R.id.measurement_add_layer).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addSurveyLayerFromFile();
            }
        });
        // Must come after list is assigned, since loadLayers ends by calling setSelectedLayerId,
        // which uses list.
        loadLayers();
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered only while started, so an import that finishes while the fragment is stopped
        // produces no toast here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(importReceiver,
                new IntentFilter(VectorAndRasterImporterService.IMPORT_FINISHED));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(importReceiver);
        super.onStop();
    }

    @Override
    public void loadLayers() {
        // The layers and the adapter are cleared together to keep their indexes aligned; a failed
        // query leaves the list empty and shows a short toast.
        layers.clear();
        adapter.clear();
        try {
            layers.addAll(QueryHelper.getMeasurementMapLayers(activity.getHelper()));
        } catch (SQLException e) {
            Toast.makeText(getActivity(), R.string.import_data_failed, Toast.LENGTH_SHORT).show();
        }
        for (MapLayer layer : layers) {
            adapter.add(layer.getName());
        }
        // Reapplies the remembered selection against the fresh list, so a layer that was removed
        // ends up unselected.
        setSelectedLayerId(selectedLayerId);
    }

    /**
     * Marks the layer that new measurements go to; a layer no longer on the list is forgotten.
     */
    @Override
    public void setSelectedLayerId(Integer selectedLayerId) {
        // The field is cleared first and set again only on a match: with layers of ids 3 and 7,
        // passing 7 checks row 1, and passing 5 leaves nothing checked and the field null.
        this.selectedLayerId = null;
        list.clearChoices();
        for (int i = 0; i < layers.size(); i++) {
            if (selectedLayerId != null && layers.get(i).getId() == selectedLayerId) {
                this.selectedLayerId = selectedLayerId;
                list.setItemChecked(i, true);
            }
        }
    }

    private void showLayerOptions(final MapLayer layer) {
        // Item positions drive the branches below: 0 records, 1 editor, 3 attribute filter, and
        // anything else, here only 2, removal. Reordering the items means updating these tests.
        new AlertDialog.Builder(getActivity())
                .setTitle(layer.getName())
                .setItems(new String[]{getString(R.string.measurement_drawer_records), getString(R.string.measurement_drawer_edit),
                                getString(R.string.measurement_drawer_remove), getString(R.string.measurement_drawer_filter)},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (which == 0) {
                                    // The records activity is told which data table to show
                                    // through the layer's LayerVector.
                                    startActivityForResult(new Intent(getActivity(), MeasurementRecordsActivity.class)
                                            .putExtra(MeasurementRecordsActivity.TABLE_NAME_EXTRA,
                                                    ((LayerVector) layer.getLayer().getData()).getDataTableName()), 10258);
                                } else if (which == 1) {
                                    startActivityForResult(new Intent(getActivity(), ((MLasExtendedMainActivity) activity).getLayerEditorClass())
                                            .putExtra(LayerEditorActivity.MAP_LAYER_ID_EXTRA, layer.getId()), MEASURE_LAYER_EDITOR_REQUEST);
                                } else if (which == 3) {
                                    startActivity(new Intent(getActivity(), AttributesFilterActivity.class)
                                            .putExtra(AttributesFilterSelectionParams.TABLE_NAME, ((LayerVector) layer.getLayer().getData()).getDataTableName())
                                            .putExtra(AttributesFilterSelectionParams.TABLE_TITLE, layer.getName()));
                                } else {
                                    // Removal is handed to DeleteMeasurementLayerFragment with the
                                    // layer id as its only argument.
                                    Bundle args = new Bundle();
                                    args.putInt(DeleteMeasurementLayerFragment.MAP_LAYER_ID_PARAM, layer.getId());
                                    DeleteMeasurementLayerFragment delete = new DeleteMeasurementLayerFragment();
                                    delete.setArguments(args);
                                    delete.show(activity.getSupportFragmentManager(), DeleteMeasurementLayerFragment.DIALOG_TAG);
                                }
                            }
                        })
                .setNeutralButton(R.string.close, null)
                .show();
    }

    protected void addSurveyLayerFromFile() {
        // Sets NEW before showFilePicker, which sets NEW again for a writable layer.
        state = SurveyManageState.NEW;
        showFilePicker(false);
    }

    /**
     * Lets the user pick the shapefile of a new measurement layer.
     *
     * @param readOnly whether the layer's measurements may only be read
     */
    protected void showFilePicker(boolean readOnly) {
        // A read-only pick is marked NONE, which onFilePicked turns into readOnly true; NEW gives
        // a writable layer.
        state = readOnly ? SurveyManageState.NONE : SurveyManageState.NEW;
        showPicker(NewFilePickerDialog.PICKER_TYPE_FILE, "shp");
    }

    /**
     * Lets the user pick a measurement package (zip) whose layers the map takes as new ones.
     */
    protected void showProjectPicker() {
        state = SurveyManageState.FROM_PROJECT;
        showPicker(NewFilePickerDialog.PICKER_TYPE_PROJECT, "zip");
    }

    private void showPicker(int type, String extension) {
        NewFilePickerDialog picker = new NewFilePickerDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(NewFilePickerDialog.PICKER_TYPE, type);
        arguments.putStringArray(NewFilePickerDialog.FILTER_EXTENSION, new String[]{extension});
        picker.setArguments(arguments);
        // Opened as a fragment under FILE_PICKER_DIALOG_FRAGMENT, with a one-entry extension
        // filter such as "shp".
        activity.getSupportFragmentManager().beginTransaction().add(picker, NewFilePickerDialog.FILE_PICKER_DIALOG_FRAGMENT).commit();
    }

    @Override
    public void onFilePicked(File pickedFile) {
        if (state == SurveyManageState.FROM_PROJECT) {
            // Each package gets its own folder, named by a random UUID, under the external cache,
            // so two unpackings do not mix files.
            final File target = new File(getActivity().getExternalCacheDir(), UUID.randomUUID().toString());
            new UnzipTask(pickedFile, target, new UnzipTask.UnzipTaskFeedback() {
                @Override
                public void unzipFinished(boolean success) {
                    if (success) {
                        // The whole unpacked folder is imported as a group of vector layers, never
                        // read-only.
                        startImport(VectorAndRasterImporterService.LAYER_TYPE_GROUP_OF_VECTOR, target, false);
                    } else {
                        Toast.makeText(activity, R.string.import_data_service_unzip_failed, Toast.LENGTH_LONG).show();
                    }
                }

                @Override
                public void unzipProgress(Integer value) {
                }
            });
        } else {
            // A shapefile is imported alone, read-only unless the state is NEW.
            startImport(VectorAndRasterImporterService.LAYER_TYPE_VECTOR, pickedFile, state != SurveyManageState.NEW);
        }
        // Reset right away; the unzip callback does not read state, so it does not depend on the
        // value kept here.
        state = SurveyManageState.NONE;
    }

    /**
     * Has the importer add the shapefile, or the folder's shapefiles, as measurement layers in the
     * reference system and encoding of their definition, or else the project's.
     */
    private void startImport(String type, File file, boolean readOnly) {
        // Defaults are the file name without extension (e.g. roads for /data/roads.shp), the
        // project EPSG and the measurement charset. A definition /data/roads.xml beside the file
        // may override them.
        String name = FileHelper.getFileWithoutExtension(file).getName();
        int epsg = AppProperties.getInstance().getProjectEpsg();
        String encoding = AppProperties.getInstance().getMeasurementCharset();
        File definition = new File(FileHelper.getFileWithoutExtension(file).getPath() + ".xml");
        if (definition.isFile()) {
            try {
                LayerMetaSurveyData read = FastXmlMetaSurveyParser.read(definition, false);
                // The encoding is taken from the definition as is, while a negative crs keeps the
                // project EPSG and a missing name keeps the file name.
                encoding = read.encoding;
                epsg = read.crs < 0 ? epsg : read.crs;
                name = read.name != null ? read.name : name;
            } catch (IOException | XmlPullParserException e) {
                // A definition that cannot be read is ignored, and the defaults stay.
                e.printStackTrace();
            }
        }
        // The service runs separately; its outcome comes back as the IMPORT_FINISHED broadcast
        // handled by importReceiver. The table name is the layer name normalized by
        // VectorDatabase.
        getActivity().startService(new Intent(getActivity(), VectorAndRasterImporterService.class)
                .putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, type)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, file.getAbsolutePath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, VectorDatabase.getNormalizedTableName(name))
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, name)
                .putExtra(VectorAndRasterImporterService.ENCODING_KEY, encoding)
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, epsg)
                .putExtra(VectorAndRasterImporterService.LAYER_EDITABLE_KEY, true)
                .putExtra(VectorAndRasterImporterService.IS_SURVEY_READ_ONLY, readOnly)
                .putExtra(VectorAndRasterImporterService.IGNORE_EXISTING_LAYERS, true));
    }

    @Override
    public void onFilePickerCancel() {
        // Clears the state so a later pick is not treated as belonging to this cancelled one.
        state = SurveyManageState.NONE;
    }
}
