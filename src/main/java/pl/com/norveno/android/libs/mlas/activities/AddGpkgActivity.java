/*
 * Imports the raster tables of a GeoPackage into the current project and map. onCreate reads its
 * parameters, then does one of two things: it starts a CopyGpkgTask that copies the picked URI
 * into the app cache, or, in open-only mode, it loads the given file in place. The task callbacks
 * drive the progress views and end in onPostImport. From there, loadGpkgData checks the file and
 * adds one editable name row for each table in the selected map CRS. A click on import moves the
 * cached copy into the project folder, unless the mode is open-only. registerLayer then writes the
 * GeoPackage, layer, map layer and style rows. layerNameViewIds and the running task survive
 * activity recreation, so the rows can be rebuilt.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import pl.com.norveno.android.amldata.GeoPackageDatabase;
import pl.com.norveno.android.amldata.geopackage.CopyGpkgTask;
import pl.com.norveno.android.amldata.geopackage.ImportGpkgTaskHandler;
import pl.com.norveno.android.amldata.geopackage.model.GpkgContents;
import pl.com.norveno.android.amldata.geopackage.model.GpkgTileMatrixSet;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.ClearableEditText;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;
import pl.com.norveno.android.libs.mapdata.db.models.DefaultStyle;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.Style;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class AddGpkgActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper>
        implements View.OnClickListener, ImportGpkgTaskHandler {

    /**
     * Cache subdirectory for the temporary copy; it is deleted with its content before each new
     * copy.
     */
    private static final String TEMP_GPKG_DIR = "gpkg";
    /**
     * Extra flag: when true, the selected file path is loaded and registered where it lies, with
     * no copy or move.
     */
    public static final String OPEN_ONLY = "openOnly";

    private static final String TAG = AddGpkgActivity.class.toString();
    private static final String LAYER_NAME_VIEWS = "layerNameViews";
    private static final String SELECTED_FILE_NAME = "selected_File_Name";
    private static final String TEMP_GPKG_PATH = "temp_Gpkg_Path";

    /**
     * Picked source; its display name names the temp file and the label, and drives the duplicate
     * check.
     */
    private Uri gpkgUri;
    /**
     * CRS code read once at creation; only tables whose SRS matches it get rows and are
     * registered.
     */
    private int currentEpsg;
    /**
     * Non-null while a copy runs; handed to the next instance on recreation and cleared in
     * onPostImport after success.
     */
    private CopyGpkgTask copyGpkgTask;
    /**
     * Path last loaded by loadGpkgData; in open-only mode this is the selected file itself.
     */
    private File tempGpkgPath;
    /**
     * Keyed by table name; each entry holds the row view id (its EditText has id + 100) and the
     * name last read from it.
     */
    private HashMap<String, LayerWithName> layerNameViewIds;
    private boolean openOnly;
    private File selectedFile;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle(R.string.add_raster);
        setContentView(R.layout.activity_add_gpkg);

        ((Button) findViewById(R.id.import_raster)).setOnClickListener(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        currentEpsg = AppProperties.getInstance().getSelectedMapCrs();

        // A task returned by onRetainCustomNonConfigurationInstance means a copy is still running;
        // the form is hidden and the task reports to this new instance.
        Object savedTask = getLastCustomNonConfigurationInstance();
        if (savedTask == null) {
            savedTask = getLastNonConfigurationInstance();
        }
        if (savedTask != null) {
            findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
            findViewById(R.id.raster_input_form).setVisibility(View.GONE);
            findViewById(R.id.import_raster).setVisibility(View.GONE);

            copyGpkgTask = (CopyGpkgTask) savedTask;
            copyGpkgTask.updateActivity(AddGpkgActivity.this);
        }

        if (savedInstanceState == null) {
            setParams(getIntent().getExtras());
        } else {
            setParams(savedInstanceState);
        }

        // Open-only mode skips copying and loads the selected file at once.
        if (openOnly) {
            ((Button) findViewById(R.id.import_raster)).setText(R.string.open);
            onPostImport(selectedFile);
        }

        // First start: no task and no saved path, so copying begins. Recreated after the copy
        // ended: the saved path is reloaded. Task still running: nothing is done until
        // onPostImport arrives.
        if (copyGpkgTask == null && tempGpkgPath == null &&
            !openOnly) {
            startCopyToTempTask();
        } else if (copyGpkgTask == null && !openOnly) {
            // the copy made before the recreation is loaded again
            onPostImport(tempGpkgPath);
        }

    }

    /**
     * The bundle is either the intent extras or the saved state; both use the same keys, so one
     * reader serves both.
     */
    private void setParams(Bundle params) {
        gpkgUri = params.getParcelable("selected_File_Uri");
        openOnly = params.getBoolean(OPEN_ONLY, false);
        if (params.containsKey(SELECTED_FILE_NAME)) {
            selectedFile = new File(params.getString(SELECTED_FILE_NAME));
        }
        if (params.containsKey(TEMP_GPKG_PATH)) {
            tempGpkgPath = new File(params.getString(TEMP_GPKG_PATH));
        }

        if (params.containsKey(LAYER_NAME_VIEWS)) {
            // The map put here by onSaveInstanceState restores row ids and typed names, which
            // createLayerView then reuses.
            layerNameViewIds = (HashMap<String, LayerWithName>) params
                    .getSerializable(LAYER_NAME_VIEWS);
        } else {
            layerNameViewIds = new HashMap<>();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("selected_File_Uri", gpkgUri);
        outState.putBoolean(OPEN_ONLY, openOnly);
        if (selectedFile != null) {
            outState.putString(SELECTED_FILE_NAME, selectedFile.getAbsolutePath());
        }
        if (tempGpkgPath != null) {
            outState.putString(TEMP_GPKG_PATH, tempGpkgPath.getAbsolutePath());
        }
        // While a copy runs no rows exist yet, so typed names are read only when the task is gone.
        if (copyGpkgTask == null) {
            updateLayerNameViewIds();
        }
        outState.putSerializable(LAYER_NAME_VIEWS, layerNameViewIds);
        super.onSaveInstanceState(outState);
    }

    /**
     * Copies each row's EditText text into visibleName; registerLayer and saved state read names
     * only from there.
     */
    private void updateLayerNameViewIds() {
        for (String tableName : layerNameViewIds.keySet()) {
            layerNameViewIds.get(tableName).visibleName = ((ClearableEditText) findViewById(
                    layerNameViewIds.get(tableName).id + 100)).getText().toString();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Passes the running task to the next instance, which picks it up in onCreate.
        if (copyGpkgTask != null) {
            return copyGpkgTask;
        }
        return null;
    }

    private void loadGpkgData(String gpkgPath, boolean configurationChanged) {
        //gpkg validation
        GeoPackageDatabase geoPackageDatabase = new GeoPackageDatabase();
        // A file that cannot be opened is reported as invalid; it is removed if it sits in the
        // cache, and the activity closes.
        try {
            geoPackageDatabase.openDb(gpkgPath);
        } catch (Exception e) {
            Toast.makeText(this, R.string.add_raster_invalid_file, Toast.LENGTH_LONG).show();
            finishWithCleanup(gpkgPath);
            return;
        }

        try {

            Integer srsValidation = validateReferenceSystem(geoPackageDatabase);
            Integer layersValidation = validateNewLayers(geoPackageDatabase);
            // The SRS message wins when both checks fail. The db is closed and nulled so the
            // finally block does not close it again. The cached copy is deleted before finishing
            // with RESULT_CANCELED.
            if (srsValidation != null || layersValidation != null) {
                geoPackageDatabase.closeDb();
                geoPackageDatabase = null;
                deleteDb(gpkgPath);
                Toast.makeText(this, srsValidation != null ? srsValidation : layersValidation, Toast.LENGTH_LONG)
                        .show();
                setResult(RESULT_CANCELED);
                finish();
            } else {
                createLayerViews(geoPackageDatabase, configurationChanged);
            }

        } catch (SQLException e) {
            // A query failure closes the activity without RESULT_OK.
            e.printStackTrace();
            onImportFinished(false);
        } finally {
            if (geoPackageDatabase != null) {
                geoPackageDatabase.closeDb();
            }
        }

        // The CRS field only displays the selected map CRS; it is disabled so it cannot be edited.
        DropDownInstantAutoComplete byIdView = findViewById(R.id.coordinate);
        byIdView.setEnabled(false);
        byIdView.setText(getString(R.string.current_epsg_prefix)
                + AppProperties.getInstance().getSelectedMapCrs());

        if (openOnly) {
            ((TextView) findViewById(R.id.file_name)).setText(selectedFile.getAbsolutePath());
        } else {
            ((TextView) findViewById(R.id.file_name))
                    .setText(FilePickerHelper.extractFileNameFromUri(getContentResolver(), gpkgUri));
        }
        // Kept so that a recreation reloads this file, and so that moveToProject and onBackPressed
        // know which file to act on.
        tempGpkgPath = new File(gpkgPath);
    }

    @Override
    public void onBackPressed() {
        // Only a cached copy is deleted; a file opened in place is left alone.
        if (FileHelper.isThisFileInCache(this, tempGpkgPath)) {
            FileHelper.justDeleteItProperly(tempGpkgPath);
        }
        super.onBackPressed();
    }

    private void finishWithCleanup(String gpkgPath) {
        if (FileHelper.isThisFileInCache(this, new File(gpkgPath))) {
            FileHelper.justDeleteItProperly(new File(gpkgPath));
        }
        finish();
    }

    /**
     * Removes the file and its SQLite rollback journal ("-journal" suffix), but only when the path
     * lies in the cache.
     */
    private void deleteDb(String gpkgPath) {
        if (FileHelper.isThisFileInCache(this, new File(gpkgPath))) {
            File geoPackageFile = new File(gpkgPath);
            if (geoPackageFile.exists()) {
                geoPackageFile.delete();
            }
            File journalFile = new File(gpkgPath + "-journal");
            if (journalFile.exists()) {
                journalFile.delete();
            }
        }
    }

    /**
     * Returns a string resource id, or null when valid. Example: the picked "area.gpkg" has table
     * "ortho", and a registered GP raster layer from a db file named "area.gpkg" also uses
     * "ortho", so the file is reported as already added.
     */
    private Integer validateNewLayers(GeoPackageDatabase db) throws SQLException {
        String fileName = FilePickerHelper
                .extractFileNameFromUri(getContentResolver(), gpkgUri);
        List<Layer> layers = getLayersFromSpecificDb(fileName,
                QueryHelper.getLayersByType(getHelper(), Layer.LayerType.GP_RASTER)
        );
        if (layers.isEmpty()) {
            return null;
        }
        // The loops do not stop at the first hit; any match among all table and layer pairs sets
        // the flag.
        boolean copy = false;
        for (GpkgContents contents : db.getAllContents()) {
            for (Layer layer : layers) {
                if (((LayerRasterGeoPackage) layer.getData()).
                        getDataTableName().equals(contents.tableName)) {
                    copy = true;
                }
            }
        }
        return copy ? R.string.add_raster_gpkg_already_added : null;
    }

    /**
     * Loads each layer's data first so getData is filled. Matching is by db file name only, so
     * same-named files in different folders count as one.
     */
    private List<Layer> getLayersFromSpecificDb(String fileName, List<Layer> layers)
            throws SQLException {
        List<Layer> currentLayers = new ArrayList<Layer>();
        for (Layer layer : layers) {
            QueryHelper.getLayerData(getHelper(), layer);
            LayerRasterGeoPackage layerData = (LayerRasterGeoPackage) layer.getData();
            if (layerData.getDb().getDbFile().getName().equals(fileName)) {
                currentLayers.add(layer);
            }
        }
        return currentLayers;
    }

    /**
     * Tables in other CRSs get no row, and registerLayer applies the same filter, so every
     * registered table has a row.
     */
    private void createLayerViews(GeoPackageDatabase geoPackageDatabase,
            boolean configurationChanged) {
        for (GpkgContents contents : geoPackageDatabase.getAllContents()) {
            if (!contentCrsEquals(geoPackageDatabase, contents, currentEpsg)) {
                continue;
            }
            createLayerView(contents, configurationChanged);
        }
    }

    private void createLayerView(GpkgContents contents, boolean configurationChanged) {
        // New rows take the map size plus one (1, 2, 3…). Restored rows reuse their saved id so
        // their saved names land in the same row.
        int id = getNextId(configurationChanged ? contents.tableName : null);

        View view = getLayoutInflater().inflate(R.layout.list_item_gpkg_layer, null);
        view.setId(id);
        // The name field gets id + 100 so it can be found later from the row id alone.
        view.findViewById(R.id.raster_layer_name).setId(id + 100);
        ClearableEditText editText = view.findViewById(id + 100);
        editText.setText(
                configurationChanged ? getVisibleLayerName(contents.tableName)
                        : contents.tableName);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        // Rows stack in id order: row 1 sits at the top and row n is placed below row n - 1.
        if (id > 1) {
            layoutParams.addRule(RelativeLayout.BELOW, id - 1);
        }
        RelativeLayout layoutWithLayers = findViewById(R.id.raster_layer_layout);
        layoutWithLayers.addView(view, layoutParams);

        // visibleName is reset to the table name here; the typed text stays in the EditText until
        // updateLayerNameViewIds copies it back.
        putLayerNameViewId(contents.tableName, new LayerWithName(id, contents.tableName));
    }

    private void putLayerNameViewId(String tableName, LayerWithName layerViewName) {
        layerNameViewIds.put(tableName, layerViewName);
    }

    private String getVisibleLayerName(String tableName) {
        return layerNameViewIds.get(tableName).visibleName;
    }

    /**
     * A null or empty name asks for a fresh id; any other name must already be in the map.
     */
    private int getNextId(final String tableName) {
        if (TextUtils.isEmpty(tableName)) {
            return layerNameViewIds.keySet().size() + 1;
        }
        return layerNameViewIds.get(tableName).id;
    }

    /**
     * Valid when at least one tile matrix set's SRS code equals the selected map CRS. Example: map
     * 2180 with sets in 3857 and 2180 returns null. A file with no sets is rejected.
     */
    private Integer validateReferenceSystem(GeoPackageDatabase db) {
        int selectCrs = AppProperties.getInstance().getSelectedMapCrs();
        for (GpkgTileMatrixSet tileMatrixSet : db.getAllTileMatrixSets()) {
            if (db.getSpatialRefSys(tileMatrixSet.srsId).organizationCoordsysId.equals(selectCrs)) {
                return null;
            }
        }
        return R.string.add_raster_gpkg_invalid_srs;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.import_raster) {
            // Names are read before registering, because registerLayer takes each MapLayer name
            // from visibleName.
            updateLayerNameViewIds();
            String gpkgFilePath = openOnly ? selectedFile.getAbsolutePath() : moveToProject();
            if (gpkgFilePath == null) {
                Toast.makeText(this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
                onImportFinished(false);
                return;
            }
            registerLayer(gpkgFilePath);
        }
    }

    /**
     * The target is projectsPath/currentProject/<temp file name>. While that name exists,
     * "_ddMMyyyy_HHmmss" is appended before the extension, so area.gpkg becomes area_<stamp>.gpkg.
     * A name that is taken again gets a second stamp after the first.
     */
    private String moveToProject() {
        File projectPath = new File(AppProperties.getInstance().getProjectsPath(),
                AppProperties.getInstance().getCurrentProjectName());
        File targetFile = new File(projectPath, tempGpkgPath.getName());

        SimpleDateFormat sdf = new SimpleDateFormat("_ddMMyyyy_HHmmss");
        while (targetFile.exists()) {
            targetFile = new File(targetFile.getParent(),
                    FileHelper.getFileWithoutExtension(targetFile.getName()) +
                    sdf.format(new Date()) + "." + FileHelper.getExtensionOfFile(targetFile)
            );
        }

        // A rename fails across file systems; the file is copied then. Null: it could not be moved.
        if (!tempGpkgPath.renameTo(targetFile)) {
            try {
                FileHelper.move(tempGpkgPath, targetFile);
            } catch (IOException e) {
                Log.e(TAG, "Cannot move the GeoPackage into the project", e);
                // A partly written target is removed before reporting failure with null.
                targetFile.delete();
                return null;
            }
        }

        return targetFile.getAbsolutePath();
    }

    /**
     * Expects layerNameViewIds to hold a row for each table in currentEpsg. Both success and
     * failure call onImportFinished, which finishes the activity; the finally block still closes
     * the db.
     */
    public void registerLayer(String gpkgPath) {
        GeoPackageDatabase db = new GeoPackageDatabase();
        db.openDb(gpkgPath);
        try {
            // A file directly inside the current project folder is stored by file name only
            // (case-insensitive folder match); any other file is stored by absolute path.
            String geopackagePath =
                    new File(gpkgPath).getParentFile().getAbsolutePath()
                            .equalsIgnoreCase( new File(
                                    AppProperties.getInstance().getProjectsPath(),
                                    AppProperties.getInstance().getCurrentProjectName()).getAbsolutePath())
                                    ?  new File(gpkgPath).getName()
                                    : gpkgPath;
            // An existing GeoPackage row with the same db_name is reused; only its id is loaded,
            // since it serves only as a reference.
            GeoPackage gp = getHelper().getDaoFor(GeoPackage.class)
                    .queryBuilder()
                    .selectColumns("id")
                    .where()
                    .eq("db_name", geopackagePath)
                    .queryForFirst();
            if (gp == null) {
                gp = new GeoPackage();
                gp.setDbName(geopackagePath);
                getHelper().getDaoFor(GeoPackage.class).create(gp);
            }

            for (GpkgContents contents : db.getAllContents()) {
                if (!contentCrsEquals(db, contents, currentEpsg)) {
                    continue;
                }
                LayerRasterGeoPackage layerRaster = new LayerRasterGeoPackage();

                layerRaster.setCrs(currentEpsg);
                layerRaster.setDataTableName(contents.tableName);
                layerRaster.setDb(gp);
                layerRaster.setDataExtent(db.getLayerExtent(contents.tableName).serialize());

                getHelper().getDaoFor(LayerRasterGeoPackage.class).create(layerRaster);
                // Creates and links the generic Layer row for the raster data just inserted.
                Layer createdLayer = layerRaster.createCorespondingLayer(
                        getHelper(),
                        contents.tableName
                );

                Map map = QueryHelper.getCurrentMap(getHelper());
                MapLayer mapLayer = new MapLayer();
                mapLayer.setMap(map);
                mapLayer.setName(layerNameViewIds.get(contents.tableName).visibleName);
                mapLayer.setStyle(getDefaultGPKGStyle());
                // Called before the new map layer takes order key 1.
                QueryHelper.prepareFirstOrderKey(getHelper(), map.getId(), Layer.LayerType.GP_RASTER.toString());
                mapLayer.setOrderKey(1);
                mapLayer.setLayer(createdLayer);

                getHelper().getDaoFor(MapLayer.class).create(mapLayer);
            }

            onImportFinished(true);
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e(TAG, "Error while creating raster layer: " + e.getMessage());
            onImportFinished(false);
        } finally {
            db.closeDb();
        }
    }

    /**
     * Each call inserts a new Style copied from the "default_raster" default, so every map layer
     * gets its own style row. If the default is missing, an IllegalStateException is thrown;
     * registerLayer's SQLException handler does not catch it.
     */
    private Style getDefaultGPKGStyle() throws SQLException {
        List<DefaultStyle> defaultStyles = getHelper().getDaoFor(DefaultStyle.class)
                .queryForEq("name", "default_raster");
        if (defaultStyles == null || defaultStyles.isEmpty()) {
            throw new IllegalStateException(
                    "No default style for GPKG. MetaDatabase is probably outdated"
            );
        }

        Style style = new Style();
        style.setName(defaultStyles.get(0).getName());
        style.setSldXml(defaultStyles.get(0).getSldXml());
        getHelper().getDaoFor(Style.class).create(style);

        return style;
    }

    /**
     * With false the result is left as it was, and the activity still finishes.
     */
    public void onImportFinished(boolean result) {
        if (result) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * Compares the organization coordsys id of the table's SRS with the given CRS code.
     */
    private boolean contentCrsEquals(GeoPackageDatabase db, GpkgContents content, int crs) {
        return db.getSpatialRefSys(content.srsId).organizationCoordsysId.equals(crs);
    }

    private void startCopyToTempTask() {
        // Prefers external cache and falls back to internal cache when it is unavailable.
        File appCache = getApplicationContext().getExternalCacheDir();
        if (appCache == null) {
            appCache = getApplicationContext().getCacheDir();
        }
        File tempGpkgDir = new File(appCache, TEMP_GPKG_DIR);
        if (tempGpkgDir.exists()) {
            FileHelper.deleteDirectoryWithContent(tempGpkgDir);
        }

        // The copy is named after the URI's display name, with illegal characters replaced by "_".
        copyGpkgTask = new CopyGpkgTask(
                AddGpkgActivity.this,
                new File(
                        tempGpkgDir,
                        FileHelper.replaceIllegalCharsFromFileName(
                                FilePickerHelper.extractFileNameFromUri(
                                        getContentResolver(),
                                        gpkgUri
                                ),
                                "_"
                        )
                )
        );
        copyGpkgTask.execute(gpkgUri);
    }

    @Override
    public void onPreImport() {
        // Before copying, the form and button are hidden and the progress bar runs without a known
        // end.
        findViewById(R.id.raster_input_spinner).setVisibility(View.VISIBLE);
        findViewById(R.id.raster_input_form).setVisibility(View.GONE);
        findViewById(R.id.import_raster).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.import_raster_title))
                .setText(R.string.importing_raster_wait_msg);
        final ProgressBar progress = findViewById(R.id.import_raster_preogress);
        progress.setIndeterminate(true);
    }

    @Override
    public void onImportUpdate(Integer... progressPercent) {
        ProgressBar progress = findViewById(R.id.import_raster_preogress);
        // The first update switches the bar to percent mode from 0 and changes the title; later
        // updates only set the value and text.
        if (progress.isIndeterminate()) {
            progress.setIndeterminate(false);
            progress.setProgress(0);
            ((TextView) findViewById(R.id.import_raster_title)).setText(R.string.importing_raster_msg);
        }
        progress.setProgress(progressPercent[0]);
        ((TextView) findViewById(R.id.import_raster_msg)).setText(progressPercent[0] + "%");
    }

    @Override
    public void onPostImport(File result) {
        // A null file means the copy failed, and the activity closes without RESULT_OK.
        if (result != null) {
            // rows restored after a recreation keep their ids and typed names
            loadGpkgData(result.getAbsolutePath(), !layerNameViewIds.isEmpty());

            findViewById(R.id.raster_input_spinner).setVisibility(View.GONE);
            findViewById(R.id.raster_input_form).setVisibility(View.VISIBLE);
            findViewById(R.id.import_raster).setVisibility(View.VISIBLE);

            // Clearing the task lets onSaveInstanceState read typed names and lets a recreation
            // reload from tempGpkgPath.
            copyGpkgTask = null;
        } else {
            Toast.makeText(this, R.string.add_raster_gpkg_can_not_copy, Toast.LENGTH_LONG).show();
            onImportFinished(false);
        }
    }

    /**
     * Serializable so the whole map can go into the saved-state bundle; id is fixed and
     * visibleName follows the row's text.
     */
    private static class LayerWithName implements Serializable {

        public final Integer id;
        public String visibleName;

        public LayerWithName(Integer id, String visibleName) {
            this.id = id;
            this.visibleName = visibleName;
        }
    }

}
