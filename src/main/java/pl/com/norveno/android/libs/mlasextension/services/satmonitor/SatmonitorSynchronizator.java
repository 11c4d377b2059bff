/*
 * Runs a two-way survey sync with the SatMonitor server as a chain of asynchronous steps, each
 * started from the previous step's callback. An optional delete request comes first. Then
 * exportSurveys packs local surveys into a file and sendSurveys uploads it. importSurveys then
 * downloads the server's zip into the external cache, and syncDownloadedSurveys and startSync
 * validate, unzip and import it. The steps and callbacks check the shared isCanceled flag and stop
 * quietly once cancelSynchronization has set it, because that method reports FAIL itself. Each
 * path ends in finishSync, which reports through SatmonitorFeedback; success paths also store the
 * sync time of each layer.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import android.content.Context;
import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.FileAsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.QueryHelper;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.LayerDTO;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngExportTaskWithDatesByLayer;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * The Context must be an AppCompatActivity, because exportSurveys and startSync cast it for their
 * background tasks. One instance serves a single run, since isCanceled is never reset.
 */
public class SatmonitorSynchronizator {
    private static final String TAG = SatmonitorSynchronizator.class.getSimpleName();
    private Context context;
    /**
     * Set by the export task's onSuccessAction to the exported package path. onTaskFinish uploads
     * only if this is non-null and the file exists, so it stays null when the export produced
     * nothing.
     */
    private File localSurveysToSend = null;
    private SatmonitorFeedback feedback;
    private MetaDatabaseHelper metaHelper;
    /**
     * layersToSync are both uploaded and downloaded, layersToCreateInMLas are only downloaded,
     * layersToCreateInSatMonitor are only uploaded, and layersToDelete only go to the delete
     * endpoint.
     */
    private List<LayerDTO> layersToSync;
    private List<LayerDTO> layersToCreateInMLas;
    private List<LayerDTO> layersToDelete;
    private List<LayerDTO> layersToCreateInSatMonitor;
    private boolean isCanceled = false;
    private String dateFrom;
    private String dateTo;
    public static final String DOWNLOADED_SURVEY_ZIP = "satmonit.zip";
    /**
     * Intent extra keys that SatmonitorSyncResultDialog reads to build its message.
     */
    public static final String SYNC_RESULT = "sync_result";
    public static final String SYNC_ADDITIONAL_MESSAGE = "sync_additional_message";
    public static final Integer SYNC_REQUEST_CODE = 5585;

    private AsyncHttpClient httpClient;
    /**
     * Built once from the stored credentials and passed per request to the download in
     * importSurveys. The delete and upload steps add the same values as client-wide headers
     * instead.
     */
    private Header[] loginHeaders;
    /**
     * Set when the download answered 204. syncDownloadedSurveys treats an invalid package as
     * success only when this is set or layersToSync is empty.
     */
    private boolean noDataFromSatMonitor;

    public SatmonitorSynchronizator(final Context ctx, final SatmonitorFeedback feedback, final MetaDatabaseHelper metaHelper,
                                    final List<LayerDTO> layersToSync, final List<LayerDTO> layersToCreateInMLas,
                                    final List<LayerDTO> layersToCreateInSatMonitor, final List<LayerDTO> layersToDelete,
                                    final String dateFrom, final String dateTo){
        super();

        this.context = ctx;
        this.feedback = feedback;
        this.metaHelper = metaHelper;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.layersToSync = layersToSync;
        this.layersToCreateInMLas = layersToCreateInMLas;
        this.layersToCreateInSatMonitor = layersToCreateInSatMonitor;
        this.layersToDelete = layersToDelete;

        initHttpClient();
    }

    /**
     * The delete step runs only for a non-empty layersToDelete, and its success continues into
     * exportSurveys, so both branches reach the same export step.
     */
    public void startSynchronization(){
        if(!layersToDelete.isEmpty()){
            deleteLayersOnServer(layersToDelete);
        }else{
            exportSurveys();
        }
    }

    /**
     * Posts the layers to delete as JSON in the same shape as the upload's "data" part (layerFile,
     * accessCd, attributes). Any 2xx answer moves on to the export, and a failure ends the run
     * with FAIL.
     */
    private void deleteLayersOnServer(final List<LayerDTO> layersToDelete){
        StringEntity se = null;
        try {
            se = new StringEntity(prepareJSONForExportRequest(layersToDelete),"UTF-8");
            se.setContentType("application/json");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        // Checked after building the body but before any network call, so a run cancelled
        // meanwhile sends nothing.
        if(isCanceled){
            return;
        }

        // addHeader sets these on the shared client, so they also go with every later request this
        // client makes.
        httpClient.addHeader(getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_header_login),
                SatMonitorPersister.getUsername(context));
        httpClient.addHeader(getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_header_password),
                SatMonitorPersister.getPassword(context));

        httpClient.post(context, String.format("%s%s",
                    SatMonitorPersister.getBaseUrlWithPort(context),
                    getString(R.string.satmonitor_url_delete)),
                // no headers
                se, "application/json",
                new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        if(isCanceled){
                            return;
                        }

                        exportSurveys();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        if(isCanceled){
                            return;
                        }

                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: " + statusCode);
                        if(binaryData!=null&&binaryData.length > 0){
                            Log.w(TAG, "responseBody: "+new String(binaryData));
                        }
                        Log.w(TAG, "------=================== END =======================----------");
                        finishSync(SatmonitorSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
                    }
                });
    }

    /**
     * External app cache directory; the downloaded zip is stored here under DOWNLOADED_SURVEY_ZIP.
     */
    private File getCacheDir(){
        return context.getExternalCacheDir();
    }

    private File getDownloadedSurveys(){
        return new File(getCacheDir(), DOWNLOADED_SURVEY_ZIP);
    }

    private String getString(Integer resId){
        return context.getString(resId);
    }

    /**
     * Downloads the server's survey package for layersToSync and layersToCreateInMLas into the
     * cache zip, then hands it to syncDownloadedSurveys. A 204 answer ends the run as success
     * without a file.
     */
    private void importSurveys(){
        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_prepare));
        final File surveysToImport = getDownloadedSurveys();
        // A stale zip is removed first, so the exists() check after the download proves that this
        // run wrote the file.
        if(surveysToImport.exists()){
            surveysToImport.delete();
        }else if(!surveysToImport.getParentFile().exists()){
            surveysToImport.getParentFile().mkdirs();
        }
        // Fails if the parent directory is still missing (mkdirs failed) or the old zip could not
        // be deleted; both are reported as a storage permission problem.
        if(!surveysToImport.getParentFile().exists() || surveysToImport.exists()){
            Log.e(TAG, surveysToImport.getParentFile().getAbsolutePath()+" not exist");
            finishSync(SatmonitorSyncResult.FAIL,
                    R.string.satmonitor_sync_cancel_no_storage_permission);
            return;
        }

        if(isCanceled){
            return;
        }

        StringEntity entity = null;
        try {
            // Body is the layers list from prepareJSONForImportRequest; a JSON or encoding error
            // ends the run before any request is made.
            String jsonBody = prepareJSONForImportRequest();
            entity = new StringEntity(jsonBody, "UTF-8");
            entity.setContentType("application/json");
            Log.w(TAG, "importSurveys: json: " + jsonBody);
        } catch (UnsupportedEncodingException | JSONException e) {
            e.printStackTrace();
            finishSync(SatmonitorSyncResult.FAIL, R.string.satmonitor_sync_unknown_error);
            return;
        }

        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_downloading));

        // the response is binary and is downloaded straight into the zip file
        httpClient.setTimeout(300000000);
        // FileAsyncHttpResponseHandler streams the binary response straight into surveysToImport
        // instead of holding it in memory.
        httpClient.post(context, String.format("%s%s", SatMonitorPersister.getBaseUrlWithPort(context),
                        getString(R.string.satmonitor_url_export)),
                        loginHeaders,
                entity, "application/json",
                        new FileAsyncHttpResponseHandler(surveysToImport) {
                    @Override
                    public void onFailure(int statusCode, Header[] headers, Throwable error, File file) {
                        if(isCanceled){
                            return;
                        }

                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
                        Log.w(TAG, "------=================== END =======================----------");

                        finishSync(SatmonitorSyncResult.FAIL, R.string.satmonitor_sync_cancel_error_while_import);
                    }

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, File file) {
                        if (isCanceled) {
                            return;
                        }

                        // With 204 there is nothing to import, so the sync times are saved right
                        // away. Otherwise the file must exist before it is validated.
                        if (statusCode == 204) { // No content = no data to sync
                            noDataFromSatMonitor = true;
                            saveDateTimeOfCurrentSync();
                            finishSync(SatmonitorSyncResult.SUCCESS, R.string.satmonitor_sync_finished_successfully);
                        } else {
                            if (getDownloadedSurveys().exists()) {
                                syncDownloadedSurveys();
                            } else {
                                finishSync(SatmonitorSyncResult.FAIL, R.string.satmonitor_sync_downloading_failed);
                            }
                        }
                    }
                });
    }

    /**
     * Stores a sync time for every layer in the three transferred lists, each with its own new
     * Date(); layersToDelete get none.
     */
    private void saveDateTimeOfCurrentSync(){
        for (LayerDTO layer : layersToSync) {
            SatMonitorPersister.saveSyncDateTimeForLayer(layer.layerFile, new Date(), context);
        }
        for (LayerDTO layer : layersToCreateInSatMonitor) {
            SatMonitorPersister.saveSyncDateTimeForLayer(layer.layerFile, new Date(), context);
        }
        for (LayerDTO layer : layersToCreateInMLas) {
            SatMonitorPersister.saveSyncDateTimeForLayer(layer.layerFile, new Date(), context);
        }
    }

    /**
     * Produces {"layers":[{"layerFile":...,"syncFrom":...,"syncTo":...}, ...]} from layersToSync
     * followed by layersToCreateInMLas. A layer in both lists appears twice, and a null syncFrom
     * or syncTo leaves its key out, because org.json put with null removes the key.
     */
    private String prepareJSONForImportRequest() throws JSONException {
        JSONObject root = new JSONObject();

        JSONArray layers = new JSONArray();
        for (LayerDTO layer : layersToSync) {
            JSONObject tmp = new JSONObject();
            tmp.put("layerFile", layer.layerFile);
            tmp.put("syncFrom", layer.syncFrom);
            tmp.put("syncTo", layer.syncTo);
            layers.put(tmp);
        }
        for (LayerDTO layer : layersToCreateInMLas) {
            JSONObject tmp = new JSONObject();
            tmp.put("layerFile", layer.layerFile);
            tmp.put("syncFrom", layer.syncFrom);
            tmp.put("syncTo", layer.syncTo);
            layers.put(tmp);
        }
        root.put("layers", layers);

        return root.toString();
    }

    /**
     * Describes each layer with its layerFile, accessCd and an attributes array of fieldName,
     * fieldType and fieldLength. A JSONException is only logged, and because "layers" is added
     * after the loop, an error inside it yields "{}".
     */
    private String prepareJSONForExportRequest(final List<LayerDTO> layers){
        JSONObject root = new JSONObject();
        try {
            JSONArray layersArray = new JSONArray();
            for(LayerDTO layer : layers){
                JSONObject tmp = new JSONObject();
                tmp.put("layerFile", layer.layerFile);
                tmp.put("accessCd", layer.accessCd);

                JSONArray attributesArray = new JSONArray();
                for(AttributeDTO attr : layer.attribute){
                    JSONObject tmpAttr = new JSONObject();
                    tmpAttr.put("fieldName", attr.fieldName);
                    tmpAttr.put("fieldType", attr.fieldType);
                    tmpAttr.put("fieldLength", attr.fieldLength);
                    attributesArray.put(tmpAttr);
                }

                tmp.put("attributes", attributesArray);
                layersArray.put(tmp);

            }
            root.put("layers", layersArray);
        }catch (JSONException e) {
            e.printStackTrace();
        }

        return root.toString();
    }

    /**
     * Exports the surveys of layersToSync and layersToCreateInSatMonitor in a background task.
     * When both lists are empty there is nothing to upload, and the run goes straight to the
     * download.
     */
    private void exportSurveys(){
        if(isCanceled){
            return;
        }

        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_exporting_surveys));
        if(layersToSync.size() +  layersToCreateInSatMonitor.size() <= 0){
            importSurveys();
        }else{
            // The subclass captures the exported file path in onSuccessAction. The upload happens
            // only if that path is set by the time onTaskFinish reports EXPORT_TASK with success;
            // any other outcome ends the run with FAIL.
            final MeasureMngExportTaskWithDatesByLayer mngExportTask =
                    new MeasureMngExportTaskWithDatesByLayer((AppCompatActivity)context, new MeasureMngTaskFeedback() {
                        @Override
                        public void onTaskProgressChange(String message) {
                            Log.d(TAG, message);
                        }

                        @Override
                        public void onTaskFinish(MeasureMngTaskTag taskTag, boolean success, String exressDetails, boolean forkedTask) {
                            Log.d(TAG, taskTag.toString()+" : "+success+" : "+exressDetails);
                            if(SatmonitorSynchronizator.this.isCanceled){
                                return;
                            }
                            if(MeasureMngTaskTag.EXPORT_TASK.equals(taskTag) && success &&
                                    localSurveysToSend != null && localSurveysToSend.exists()){
                                sendSurveys(localSurveysToSend);
                            }else{
                                finishSync(SatmonitorSyncResult.FAIL,
                                        R.string.satmonitor_sync_cancel_failed_to_export_surveys);
                            }
                        }
                    }, null, false, false, "UTF-8"){
                        @Override
                        protected void onSuccessAction(String exportedSurveysFilePath) {
                            localSurveysToSend = new File(exportedSurveysFilePath);
                        }
                    };

            if(isCanceled){
                return;
            }

            // The exported set matches what sendSurveys describes in its "data" part. For example,
            // 2 layers to sync and 1 to create give a 3-element array, sync layers first.
            List<LayerDTO> layersToExport = new ArrayList<>();
            layersToExport.addAll(layersToSync);
            layersToExport.addAll(layersToCreateInSatMonitor);
            mngExportTask.execute(layersToExport.toArray(new LayerDTO[0]));

        }

    }

    /**
     * Uploads a multipart request with a "data" part holding the layer JSON and a "file" part
     * holding the zip. On success it deletes the local zip, marks the sent layers in the
     * background and continues with the download. A FileNotFoundException only leaves the file
     * part out.
     */
    private void sendSurveys(final File exportedSurveys){
        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_sending));
        RequestParams params = new RequestParams();
        try {
            List<LayerDTO> layersToSend = new ArrayList<>();
            layersToSend.addAll(layersToSync);
            layersToSend.addAll(layersToCreateInSatMonitor);
            params.put("data", prepareJSONForExportRequest(layersToSend));
            params.put("file", exportedSurveys, "application/zip");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        if(isCanceled){
            return;
        }

        httpClient.addHeader(getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_header_login),
                SatMonitorPersister.getUsername(context));
        httpClient.addHeader(getString(pl.com.norveno.android.libs.mlas.R.string.satmonitor_header_password),
                SatMonitorPersister.getPassword(context));

        httpClient.setTimeout(300000);//5min
        httpClient.post(context, String.format("%s%s", SatMonitorPersister.getBaseUrlWithPort(context),
                        getString(R.string.satmonitor_url_import)),
                // no headers
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
                        if(isCanceled){
                            return;
                        }

                        // The local export is no longer needed once the server has accepted it.
                        if(exportedSurveys.exists()){
                            exportedSurveys.delete();
                        }

                        // Both calls start background tasks and return at once, so importSurveys
                        // begins without waiting for the database updates.
                        changeLayersAlterableTo2(layersToCreateInSatMonitor);
                        changeLayersAlterableTo2(layersToSync);
                        importSurveys();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
                        if(isCanceled){
                            return;
                        }
                        Log.w(TAG, "------=================== BEGIN =======================----------");
                        Log.w(TAG, "statusCode: "+String.valueOf(statusCode));
                        if(binaryData!=null&&binaryData.length > 0){
                            Log.w(TAG, "responseBody: "+new String(binaryData));
                        }
                        Log.w(TAG, "------=================== END =======================----------");
                        finishSync(SatmonitorSyncResult.FAIL,
                                R.string.satmonitor_sync_cancel_failed_to_send_exported_surveys);
                    }
                });
    }

    /**
     * Validates the downloaded zip against the measurement map layers in metaHelper before
     * importing. For example, with one layer in layersToSync and a non-204 answer, an invalid
     * package gives FAIL. With only layersToCreateInMLas, the same package counts as success.
     */
    private void syncDownloadedSurveys(){
        if(isCanceled) {
            return;
        }

        feedback.onSyncProgressUpdate(getString(R.string.satmonitor_sync_in_progress));
        try {
            if (MeasureMngTasksHelper.isValidSyncPackage(getDownloadedSurveys(),
                    QueryHelper.getMeasurementMapLayers(metaHelper))) {
                //there are surveys to sync
                startSync(getDownloadedSurveys());
            } else {
                //there are NO surveys to sync
                if (!noDataFromSatMonitor && layersToSync.size() != 0) {
                    finishSync(SatmonitorSyncResult.FAIL,
                            R.string.satmonitor_sync_cancel_failed_sync_surveys);
                } else {
                    // No surveys came back but none were required, so the sync times are still
                    // recorded.
                    saveDateTimeOfCurrentSync();
                    finishSync(SatmonitorSyncResult.SUCCESS,
                            R.string.satmonitor_sync_finished_successfully);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            finishSync(SatmonitorSyncResult.FAIL, R.string.satmonitor_sync_cancel_failed_sync_surveys);
        }

    }

    /**
     * Called twice per import. First it gets the zip; the UNZIP_TASK callback returns the
     * extracted directory path in exressDetails, and startSync is called again with it, which
     * leads to IMPORT_TASK.
     */
    private void startSync(final File extractedSurveysDir){
        if(isCanceled){
            return;
        }

        new MeasureMngTasksHelper((AppCompatActivity)context, new MeasureMngTaskFeedback() {
            @Override
            public void onTaskProgressChange(String message) {
                Log.d(TAG, message);
            }

            @Override
            public void onTaskFinish(MeasureMngTaskTag taskTag, boolean success, String exressDetails, boolean forkedTask) {
                Log.d(TAG, taskTag.toString()+" : "+success+" : "+exressDetails);
                if(MeasureMngTaskTag.UNZIP_TASK.equals(taskTag) && success){
                    if(isCanceled){
                        // If cancelled after unzipping, the extracted directory is removed so no
                        // partial data is left in place.
                        if(new File(exressDetails).exists() && new File(exressDetails).isDirectory()){
                            FileHelper.deleteDirectoryWithContent(new File(exressDetails));
                        }
                        return;
                    }
                    startSync(new File(exressDetails));
                }else if(MeasureMngTaskTag.IMPORT_TASK.equals(taskTag) &&
                        (success || exressDetails.startsWith(context.getResources().getQuantityString(
                            R.plurals.survey_import_missmatch_structure, 1).substring(0, 8)))){
                    if(isCanceled){
                        return;
                    }
                    saveDateTimeOfCurrentSync();
                    finishSync(SatmonitorSyncResult.SUCCESS,
                            getString(R.string.satmonitor_sync_finished_successfully));
                }else{
                    if(isCanceled){
                        return;
                    }

                    // Any other task outcome ends the run, passing the helper's details text as
                    // the message; a null text becomes the unknown-error text in finishSync.
                    finishSync(SatmonitorSyncResult.FAIL, exressDetails);
                }
            }
        }).syncMeasurement(extractedSurveysDir, false,
                true);
    }

    /**
     * The flag is set first so that callbacks still in flight return without reporting.
     * cancelAllRequests(true) interrupts running HTTP requests, and FAIL is reported here at once.
     * Export, unzip and import tasks are not stopped, but their callbacks check the flag.
     */
    public void cancelSynchronization(){
        isCanceled = true;
        httpClient.cancelAllRequests(true);
        feedback.onSyncFinished(SatmonitorSyncResult.FAIL, getString(R.string.satmonitor_sync_cancel_on_demand));
    }

    /**
     * Resolves a string resource id to its text before reporting; every caller in this class
     * passes a non-null id.
     */
    private void finishSync(final SatmonitorSyncResult result, final Integer message){
        if(message == null && SatmonitorSyncResult.FAIL.equals(result)){
            feedback.onSyncFinished(result, getString(R.string.satmonitor_sync_unknown_error));
        }

        feedback.onSyncFinished(result, message == null? null : getString(message));
    }

    /**
     * Used with text from the measurement helper: a null message becomes the unknown-error text
     * for FAIL and stays null for SUCCESS.
     */
    private void finishSync(final SatmonitorSyncResult result, final String message){
        feedback.onSyncFinished(result, message == null? (SatmonitorSyncResult.FAIL.equals(result)?
                getString(R.string.satmonitor_sync_unknown_error) : null )  : message);
    }

    /**
     * Credentials are read once here, so changes to the stored username or password after
     * construction do not reach loginHeaders.
     */
    private void initHttpClient(){
        this.httpClient = new AsyncHttpClient();

        loginHeaders = new Header[2];
        loginHeaders[0] = new BasicHeader(
                getString(R.string.satmonitor_header_login),
                SatMonitorPersister.getUsername(context));

        loginHeaders[1] = new BasicHeader(
                getString(R.string.satmonitor_header_password),
                SatMonitorPersister.getPassword(context));
    }

    /**
     * Runs the database updates on an AsyncTask background thread. A layer that throws
     * SQLException is logged and the remaining layers are still processed, and no caller waits for
     * the result.
     */
    private void changeLayersAlterableTo2(final List<LayerDTO> layers) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                for (LayerDTO layer : layers) {
                    try {
                        /*************************
                         * change alterable to 2 *
                         *************************/
                        QueryHelper.changeLayerAlterableIfNot0(metaHelper, layer.layerName, 2);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }
        }.execute();
    }

}
