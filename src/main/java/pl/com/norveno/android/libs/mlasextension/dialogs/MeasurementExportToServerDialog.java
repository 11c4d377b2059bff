/*
 * Asks for confirmation, naming the server base URL, and on the export button runs three steps:
 * list the measurement tables, export them through MeasureMngTasksHelper, and upload the resulting
 * file. The export reports back through MeasureMngTaskFeedback. On success its message is taken as
 * the path of the zip to send; on failure the message is shown as is. The upload is an
 * asynchronous multipart POST carrying the SatMonitor login and password as headers, and every
 * outcome ends in a long toast.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.io.File;
import java.io.FileNotFoundException;
import java.sql.SQLException;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskFeedback;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTaskTag;
import pl.com.norveno.android.libs.mlasextension.measuremanagement.MeasureMngTasksHelper;
import pl.com.norveno.android.settings.SatMonitorPersister;

/**
 * Exports the current map's measurement layers and sends the zip to the SatMonitor server the
 * user is signed in to.
 */
public class MeasurementExportToServerDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.data_dialog_export)
                .setMessage(getString(R.string.data_dialog_export_to_server_question, SatMonitorPersister.getBaseUrlWithPort(getActivity())))
                .setPositiveButton(R.string.data_dialog_export, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The activity is handed on because the button dismisses the dialog, so
                        // the later callbacks cannot rely on this fragment.
                        export((AppCompatActivity) getActivity());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Static, so the running export holds only the activity and not the closed dialog. A database
     * error while listing tables ends here with a failure toast, and nothing is exported.
     */
    private static void export(final AppCompatActivity activity) {
        List<String> tables;
        try {
            tables = MeasureMngTasksHelper.getMeasurementTables(activity);
        } catch (SQLException e) {
            Toast.makeText(activity, R.string.data_dialog_export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        new MeasureMngTasksHelper(activity, new MeasureMngTaskFeedback() {
            @Override
            public void onTaskFinish(MeasureMngTaskTag taskTag, boolean result, String msg, boolean ignoreXmlValidation) {
                // When the export succeeds, msg carries the zip's path; otherwise it carries the
                // text to show.
                if (result) {
                    send(activity, new File(msg));
                } else {
                    Toast.makeText(activity, msg, Toast.LENGTH_LONG).show();
                }
            }

            // Progress is not shown; only the final result is used.
            @Override
            public void onTaskProgressChange(String status) {
            }
        }).exportMeasurement(tables.toArray(new String[0]), false, true, null);
    }

    /**
     * Packs the zip as the multipart part "file" and posts it to the base URL plus the import
     * path. A zip that cannot be opened ends with a failure toast before any request is made.
     */
    private static void send(final Context context, File zip) {
        RequestParams params = new RequestParams();
        try {
            params.put("file", zip, "application/zip");
        } catch (FileNotFoundException e) {
            Toast.makeText(context, R.string.data_dialog_export_failed, Toast.LENGTH_LONG).show();
            return;
        }
        AsyncHttpClient client = new AsyncHttpClient();
        // Header names come from string resources and their values from the stored SatMonitor
        // account; the same persister supplies the URL named in the question.
        client.addHeader(context.getString(R.string.satmonitor_header_login), SatMonitorPersister.getUsername(context));
        client.addHeader(context.getString(R.string.satmonitor_header_password), SatMonitorPersister.getPassword(context));
        client.post(context, SatMonitorPersister.getBaseUrlWithPort(context) + context.getString(R.string.satmonitor_url_import),
                params, new AsyncHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                        Toast.makeText(context, R.string.data_dialog_export_to_server_success, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                        // Any error status or network error gives the same generic failure toast;
                        // the response body is not shown.
                        Toast.makeText(context, R.string.data_dialog_export_failed, Toast.LENGTH_LONG).show();
                    }
                });
    }
}
