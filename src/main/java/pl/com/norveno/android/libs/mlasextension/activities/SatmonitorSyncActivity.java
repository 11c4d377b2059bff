/*
 * Runs a Satmonitor synchronization for layer lists and a date range supplied by the caller, shows
 * its progress, and returns the outcome. onCreate reads four layer lists from a "BUNDLE" extra and
 * the dates from plain extras. It then registers a local receiver for "importFinished". Once
 * storage permissions are granted, either at once or in onRequestPermissionsResult, it starts the
 * synchronizer. The synchronizer calls back through SatmonitorFeedback. Progress messages update
 * the text view. onSyncFinished stores the result and either finishes or, when layers must be
 * created locally, unzips the downloaded archive and starts the importer service. The service's
 * "importFinished" broadcast refreshes the map on success and finishes. Ending paths return
 * RESULT_OK with "sync_result" and "sync_additional_message" extras.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import jsqlite.VectorDatabase;

import pl.com.norveno.android.libs.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.activities.TaxusCompatOrmLiteActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorFeedback;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorSyncResult;
import pl.com.norveno.android.libs.mlasextension.services.satmonitor.SatmonitorSynchronizator;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.services.UnzipTask;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

public class SatmonitorSyncActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper> implements SatmonitorFeedback
{
    private static final String TAG = "SatmonitorSyncActivity";

    /**
     * These four keys name serialized List<LayerDTO> values inside the "BUNDLE" bundle extra, not
     * top-level extras.
     */
    public static final String LAYERS_TO_SYNC = "layers_to_sync";
    public static final String LAYERS_TO_CREATE_IN_MLAS = "layers_to_create_in_mlas";
    public static final String LAYERS_TO_CREATE_IN_SATMONITOR = "layers_to_create_in_satmonitor";
    public static final String LAYERS_TO_DELETE = "layers_to_delete";
    /**
     * The date keys, unlike the layer keys, are read as top-level string extras.
     */
    public static final String DATE_FROM = "date_from";
    public static final String DATE_TO = "date_to";
    /**
     * Request code sent with the storage permission request and checked in
     * onRequestPermissionsResult.
     */
    private static final Integer PICKER_REQUEST_STORAGE_PERMISSION = 12252;

    /**
     * Stays null until storage permission is granted; onBackPressed relies on this.
     */
    private SatmonitorSynchronizator satmonitorSynchronizator;

    private List<LayerDTO> layersToSync;
    private List<LayerDTO> layersToCreateInMLas;
    private List<LayerDTO> layersToCreateInSatMonitor;
    private List<LayerDTO> layersToDelete;
    private String dateFrom;
    private String dateTo;
    private ImportStatusReceiver statusReceiver;
    /**
     * Null until onSyncFinished runs, which is why onBackPressed guards its toString call.
     */
    private SatmonitorSyncResult result;
    private String additionalMessage;

    private TextView satmonitorProgressText;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setTitle(R.string.satmonitor_sync);

        // The caller must supply the "BUNDLE" extra; otherwise args is null and the following
        // reads throw.
        final Bundle args = getIntent().getBundleExtra("BUNDLE");
        layersToSync = (List<LayerDTO>) args.getSerializable(LAYERS_TO_SYNC);
        layersToCreateInMLas = (List<LayerDTO>) args.getSerializable(LAYERS_TO_CREATE_IN_MLAS);
        layersToCreateInSatMonitor = (List<LayerDTO>) args.getSerializable(LAYERS_TO_CREATE_IN_SATMONITOR);
        layersToDelete = (List<LayerDTO>) args.getSerializable(LAYERS_TO_DELETE);

        dateFrom = getIntent().getExtras().getString(DATE_FROM);
        dateTo = getIntent().getExtras().getString(DATE_TO);

        statusReceiver = new ImportStatusReceiver();
        // Registered before the sync can start, so the importer's broadcast cannot be missed; it
        // is unregistered in onDestroy.
        IntentFilter filter = new IntentFilter("importFinished");
        LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, filter);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_satmonitor_sync);

        satmonitorProgressText = findViewById(R.id.satmonitor_progress_text);

        // If permission is missing, a request is issued and the sync is started from
        // onRequestPermissionsResult instead.
        if(isStoragePermissionGranted())
        {
            satmonitorSynchronizator = new SatmonitorSynchronizator(this, this, getHelper(), layersToSync, layersToCreateInMLas, layersToCreateInSatMonitor, layersToDelete, dateFrom, dateTo);
            satmonitorSynchronizator.startSynchronization();
        }
    }

    public boolean isStoragePermissionGranted()
    {
        // Below API 23 storage permissions are granted at install time, so true is returned
        // without checking.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            int writePermissionState = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermissionState = checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            if (writePermissionState == PackageManager.PERMISSION_GRANTED && readPermissionState == PackageManager.PERMISSION_GRANTED)
            {
                return true;
            }
            else
            {
                // Both permissions go in one request, but the result handler inspects only the
                // first entry, write access.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        }
        else
        {
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults)
    {
        // Any other request code, or a denial, falls through to the else branch and closes the
        // activity without setting a result.
        if(requestCode == PICKER_REQUEST_STORAGE_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            satmonitorSynchronizator = new SatmonitorSynchronizator(this, this, getHelper(), layersToSync, layersToCreateInMLas, layersToCreateInSatMonitor, layersToDelete, dateFrom, dateTo);
            satmonitorSynchronizator.startSynchronization();
        }
        else
        {
            Toast.makeText(this, R.string.satmonitor_sync_cancel_no_storage_permission, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase)
    {
        // Wraps the base context so resources use the language chosen through LocaleManager.
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    public void onBackPressed()
    {
        // Without a synchronizer (permission still pending) only the default back handling runs.
        if(satmonitorSynchronizator != null)
        {
            satmonitorSynchronizator.cancelSynchronization();

            Intent returnIntent = new Intent();
            // the sync may not have finished yet, so there may be no result
            returnIntent.putExtra("sync_result", result != null ? result.toString() : null);
            returnIntent.putExtra("sync_additional_message", additionalMessage);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
        super.onBackPressed();

    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onDestroy();
    }

    private void updateProgressText(String text)
    {
        satmonitorProgressText.setText(text);
    }

    @Override
    public void onSyncProgressUpdate(String message)
    {
        updateProgressText(message);
    }

    @Override
    public void onSyncFinished(SatmonitorSyncResult result, String additionalMessage)
    {
        this.result = result;
        this.additionalMessage = additionalMessage;

        // With no layers to create locally the result is returned at once; otherwise returning
        // waits for the import broadcast.
        if(!layersToCreateInMLas.isEmpty())
        {
            startImportNewLayers();
        }
        else
        {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("sync_result", result.toString());
            returnIntent.putExtra("sync_additional_message", additionalMessage);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

    private void startImportNewLayers()
    {
        final Intent importRasterIntent = new Intent(this, VectorAndRasterImporterService.class);
        importRasterIntent.putExtra("isSurveyReadOnly", false);
        importRasterIntent.putExtra("ignoreXmlDefinition", false);
        importRasterIntent.putExtra("importLayerType", "vectorGroup");
        // The import source is the same external-storage directory the archive is unzipped into
        // below.
        importRasterIntent.putExtra("fileName", new File(Environment.getExternalStorageDirectory(), "temp/satmonit").getAbsolutePath());
        importRasterIntent.putExtra("encoding", "UTF-8");
        importRasterIntent.putExtra("layerEditable", true);
        importRasterIntent.putExtra("layerAlterable", 2);

        // The table name goes through VectorDatabase normalization while the display name keeps
        // the raw text.
        String tableName = VectorDatabase.getNormalizedTableName("nowe_pomiary");
        String displayName = "nowe_pomiary";

        importRasterIntent.putExtra("layerName", displayName);
        importRasterIntent.putExtra("tableName", tableName);
        // New layers are imported in the map CRS currently selected in the app properties.
        importRasterIntent.putExtra("epsg", AppProperties.getInstance().getSelectedMapCrs());
        importRasterIntent.putExtra("ignoreExistingLayers", true);

        // the import service is started once the downloaded archive has been unpacked
        File rasterZip = new File(this.getExternalCacheDir(), "satmonit.zip");
        File rasterTarget = new File(Environment.getExternalStorageDirectory(), "temp/satmonit");
        // Unpacks satmonit.zip from the external cache directory into temp/satmonit, then calls
        // back with the outcome.
        new UnzipTask(rasterZip, rasterTarget, new UnzipTask.UnzipTaskFeedback()
        {
            @Override
            public void unzipFinished(boolean success)
            {
                if (success) {
                    // After the service starts, the activity stays open until ImportStatusReceiver
                    // receives "importFinished".
                    startService(importRasterIntent);
                } else {
                    // nothing to import: the sync ends as failed
                    setResult(RESULT_OK, new Intent().putExtra("sync_result", SatmonitorSyncResult.FAIL.toString())
                            .putExtra("sync_additional_message", additionalMessage));
                    finish();
                }
            }

            @Override
            public void unzipProgress(Integer value)
            {
            }
        });
    }

    /**
     * Forwards each broadcast it receives; the filter and a second action check limit handling to
     * "importFinished".
     */
    private class ImportStatusReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            startImportNewLayers(intent);
        }

    }

    /**
     * Unlike the no-argument overload, which begins the import, this one ends the sync after the
     * import completes.
     */
    private void startImportNewLayers(Intent intent)
    {
        if ("importFinished".equals(intent.getAction()))
        {
            // SUCCESS.equals(result) is false for a null result, so map caches are cleared only
            // after a successful sync.
            if(SatmonitorSyncResult.SUCCESS.equals(result))
            {
                MapComponent component = MapComponent.getInstance();

                // The map may not exist or be ready yet; then the refresh is skipped and only the
                // result is returned.
                if (component != null && component.isInitialized())
                {
                    component.clearMeasurementCache(true);
                    component.clearMemoryCache(true);
                    // The refresh request goes through the map component's own broadcast manager,
                    // not this activity's.
                    component.getLocalBroadcastManager().sendBroadcast(new Intent("mapView:refreshView"));
                }
            }

            Intent returnIntent = new Intent();
            returnIntent.putExtra("sync_result", result.toString());
            returnIntent.putExtra("sync_additional_message", additionalMessage);
            setResult(RESULT_OK, returnIntent);
            finish();
        }
    }

}
