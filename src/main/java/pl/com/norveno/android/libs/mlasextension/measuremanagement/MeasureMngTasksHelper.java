/*
 * Starts and tracks the measurement management background tasks for one activity and offers static
 * checks on measurement data. syncMeasurement sends a zip to the unzip task and any other input to
 * the import task, while exportMeasurement and clearMeasurement start the export and remove tasks;
 * each start replaces currentTask. After the activity is recreated, getCurrentTask and
 * setRecoveredTask let a new helper take over the running task. The static methods read
 * measurement layers through the meta database helper and test whether a file, folder or zip holds
 * a shapefile named after one of their data tables.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class MeasureMngTasksHelper {

    private static final String ZIP_FILE_EXT = "zip";
    private static final String SHP_FILE_EXT = "shp";

    private final MeasureMngTaskFeedback measureMngFeedback;
    private final AppCompatActivity activity;
    /**
     * Only the most recently started task is kept; starting another overwrites the reference
     * without cancelling the previous one.
     */
    private MeasureMngCommonTask currentTask;

    public MeasureMngTasksHelper(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    public static boolean isZip(File f){
        // The extension is compared case-insensitively, so "data.ZIP" counts as a zip.
        return FileHelper.getExtensionOfFile(f).equalsIgnoreCase(ZIP_FILE_EXT);
    }

    /**
     * The data tables of the current map's measurement layers.
     */
    public static List<String> getMeasurementTables(Context context) throws SQLException {
        List<String> tables = new ArrayList<>();
        // This getHelper is paired with releaseHelper in the finally block, so the helper is
        // released even when the query throws.
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        try {
            for (MapLayer layer : QueryHelper.getMeasurementMapLayers(helper)) {
                // Every measurement layer's data is cast to LayerVector, which is what yields its
                // table name.
                tables.add(((LayerVector) layer.getLayer().getData()).getDataTableName());
            }
        } finally {
            OpenHelperManager.releaseHelper();
        }
        return tables;
    }

    public MeasureMngCommonTask getCurrentTask() {
        return currentTask;
    }

    public void setRecoveredTask(MeasureMngCommonTask task) {
        // Rebinds the recovered task to this helper's activity and feedback, so its progress and
        // result reach the live screen.
        this.currentTask = task;
        this.currentTask.updateContext(activity, measureMngFeedback);
    }

    public void syncMeasurement(File f, boolean removeAfterUnzip, boolean ignoreXmlValidation) {
        // Non-zip input goes straight to the import task, which also receives removeAfterUnzip.
        if( isZip(f) ){
            unzipFile(f, removeAfterUnzip, ignoreXmlValidation);
        } else {
            startImport(f, removeAfterUnzip, ignoreXmlValidation);
        }
    }

    private void unzipFile(File f, boolean removeAfterUnzip, boolean ignoreXmlValidation) {
        currentTask = new MeasureMngUnzipTask(this.activity, measureMngFeedback, removeAfterUnzip, ignoreXmlValidation);
        ((MeasureMngUnzipTask) currentTask).execute(f);
    }

    private void startImport(File f, boolean removeAfterUnzip, boolean ignoreXmlValidation) {
        currentTask = new MeasureMngImportTask(this.activity, measureMngFeedback, removeAfterUnzip, ignoreXmlValidation);
        ((MeasureMngImportTask) currentTask).execute(f);
    }

    public void exportMeasurement(String[] tables, boolean openInGis, boolean createZipFile, ExportFilterParameters params) {
        // The multimedia folder is built from the base file path and the multimedia_dir resource,
        // the same location the remove task computes.
        currentTask = new MeasureMngExportTask(this.activity, measureMngFeedback
                , new File(AppProperties.getInstance().getBaseFilePath(), activity.getString(R.string.multimedia_dir))
                , openInGis, createZipFile
                , params);
        ((MeasureMngExportTask) currentTask).execute(tables);
    }


    public void clearMeasurement(List<String> tables) {
        currentTask = new MeasureMngRemoveTask(activity, measureMngFeedback);
        ((MeasureMngRemoveTask) currentTask).execute(tables);
    }

    public static boolean isValidSyncPackage(File sourcePath, List<MapLayer> measurementLayers) {
        // With no measurement layers nothing can match, so the check fails before the source is
        // read.
        if(measurementLayers.isEmpty())
            return false;
        boolean contains = false;
        List<String> shpFilesNames = new ArrayList<>(1);
        if( isZip(sourcePath) ){
            try{
                final ZipFile zipFile = new ZipFile(sourcePath);
                final Enumeration<? extends ZipEntry> entries = zipFile.entries();
                while( entries.hasMoreElements() ){
                    ZipEntry file = entries.nextElement();
                    // Entry names keep their folders, such as "data/roads.shp"; the folder part is
                    // dropped later, when names are compared.
                    if(file.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())){
                        shpFilesNames.add(file.getName());
                    }
                }
            } catch(IOException e){
                e.printStackTrace();
                // A zip that cannot be read yields no names, so the method returns false.
                shpFilesNames.clear();
            }
        } else {
            if(sourcePath.isDirectory()) {
                // Only names directly inside the folder are listed; subfolders are not searched.
                shpFilesNames.addAll(Arrays.asList(sourcePath.list(new FilenameFilter() {
                    @Override
                    public boolean accept(File dir, String name) {
                        return name.toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase());
                    }
                })));
            } else if( sourcePath.getName().toLowerCase().endsWith(SHP_FILE_EXT.toLowerCase())) {
                shpFilesNames.add(sourcePath.getName());
            }
        }
        // The package is valid if any shapefile matches a measurement layer's data table
        searchLoop:for(String name: shpFilesNames){
             for(MapLayer layer: measurementLayers){
                 // Each name is compared without folders or extension and ignoring case:
                 // "data/roads.SHP" becomes "roads" and matches table "ROADS".
                 if( ((LayerVector)layer.getLayer().getData()).getDataTableName()
                         .equalsIgnoreCase(FileHelper.getFileWithoutExtension(new File(name)).getName())){
                     contains = true;
                     break searchLoop;
                 }
             }
        }

        return contains;
    }
}
