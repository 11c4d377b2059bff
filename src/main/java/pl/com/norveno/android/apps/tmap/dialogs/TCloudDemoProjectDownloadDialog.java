/*
 * Downloads a demo project zip from a remote service and imports it, showing progress, a byte
 * count and status text. The file name comes from the arguments, and the project name derived from
 * it is used for the labels and the import. A download must pass the project check before the
 * import starts. The file is kept until the host calls projectImported, which deletes it and
 * closes the dialog. Rotation is locked while the dialog is shown; on dismissal it is unlocked and
 * all requests are cancelled.
 */
package pl.com.norveno.android.apps.tmap.dialogs;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.FileAsyncHttpResponseHandler;

import java.io.File;
import java.util.Locale;

import org.apache.http.Header;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.data.TCloudDemoProject;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;
import pl.com.norveno.android.libs.mapdata.projects.ProjectManagementTasks;

public class TCloudDemoProjectDownloadDialog extends DialogFragment implements View.OnClickListener {
    private ProgressBar downloadProgress;
    private TextView downloadLabel;
    private TextView byteCount;


    /**
     * One client is shared by every instance, so the timeout set in onCreate and the cancel in
     * onDismiss act on all of its requests.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();
    private Button closeButton;
    private File currentDownloadFile;
    private String currentDownloadProjectName;
    private static final String TAG = TCloudDemoProjectDownloadDialog.class.getSimpleName();
    /**
     * 30 * 60 * 1000 ms is 1,800,000 ms, which is thirty minutes.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 30 * 60 * 1000;
    /**
     * Argument key for the remote file name; if it is absent, an empty name is sent.
     */
    public static final String PROJECT_FILE = "projectFile";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        client.setTimeout(DEFAULT_SOCKET_TIMEOUT);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_tcloud_demo_project_download, container, false);
        downloadProgress = v.findViewById(R.id.download_progress);
        downloadLabel = v.findViewById(R.id.download_label);
        byteCount = v.findViewById(R.id.byte_count);
        closeButton = v.findViewById(R.id.cancel);
        closeButton.setOnClickListener(this);

        // Locked so that a rotation cannot rebuild the dialog mid-download; onDismiss unlocks it.
        ScreenOrientationHelper.lockScreenOrientation(getActivity());

        Bundle args = getArguments();
        String file = args.getString(PROJECT_FILE,"");
        currentDownloadProjectName = TCloudDemoProject.getNameFromFile(file);
        // This must run before the window's content is set, and the view returned here is
        // installed only afterwards.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        //Set downloading text
        String downloadingText = getString(R.string.tcloud_downloading_project);
        String downloadingTextFormatted = String.format(
                Locale.getDefault(),
                downloadingText,
                currentDownloadProjectName);
        downloadLabel.setText(downloadingTextFormatted);

        // The file name is sent as the file query parameter on the URL read from resources.
        Uri requestUri = Uri.parse(getString(R.string.tcloud_demo_project_get_url)).buildUpon().appendQueryParameter("file", file).build();
        client.get(getActivity(), requestUri.toString(), new FileAsyncHttpResponseHandler(getActivity()) {

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, File file) {
                // A partly written file is removed, and the cancel button becomes Close because
                // nothing is left to cancel.
                if(file.exists()) {
                    file.delete();
                }

                Log.e(TAG, "Error downloading project");
                downloadLabel.setText(R.string.tcloud_project_download_error);
                closeButton.setText(R.string.close);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, File file) {
                // A file that fails the project check is deleted, and the import never starts.
                if(!ProjectHelper.isFileValidProject(file)) {
                    file.delete();
                    downloadLabel.setText(R.string.tcloud_import_error);
                    closeButton.setText(R.string.close);
                    return;
                }

                // Kept so that projectImported can delete it once the import ends.
                currentDownloadFile = file;
                ProjectManagementTasks projectManagementTasks = new ProjectManagementTasks(getActivity());

                //Set importing text
                String importingText = getString(R.string.tcloud_importing_project);
                String importingTextFormatted = String.format(
                        Locale.getDefault(),
                        importingText,
                        currentDownloadProjectName);
                downloadLabel.setText(importingTextFormatted);
                projectManagementTasks.importProject(file, currentDownloadProjectName);

                // Closing is blocked during the import; from here on the dialog closes only
                // through projectImported.
                closeButton.setEnabled(false);
            }

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
                // 100L makes the product a long so it cannot overflow an int. For example,
                // 5,000,000 of 20,000,000 bytes gives 25. An unknown size shows 0.
                int progressPercent = totalSize > 0 ? (int)(100L * bytesWritten / totalSize) : 0;
                downloadProgress.setProgress(progressPercent);
                byteCount.setText(SizePresenter.humanReadableByteCount(bytesWritten) + "/" + SizePresenter.humanReadableByteCount(totalSize));
            }
        });


        return v;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Stops any download still running, so a closed dialog leaves no request behind.
        client.cancelAllRequests(true);
        ScreenOrientationHelper.unlockScreenOrientation(getActivity());

        super.onDismiss(dialog);
    }

    /**
     * Gives the host the name this dialog imports under.
     */
    public String getCurrentDownloadedProjectName() {
        return currentDownloadProjectName;
    }

    public void projectImported() {
        if(currentDownloadFile != null) {
            currentDownloadFile.delete();
        }
        // Allowing state loss lets the host close the dialog even after its state was saved.
        dismissAllowingStateLoss();
    }
    /**
     * Only the cancel button is registered, so any click closes the dialog, and onDismiss then
     * cancels the download.
     */
    @Override
    public void onClick(View v) {
        //Cancel
        dismiss();
    }
}
