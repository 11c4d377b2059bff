/*
 * Base activity that keeps state between a FilePickerHelper auto request and the picker's result,
 * then launches the matching transfer screen. The file to upload and the follow-up request code
 * are written to and read back from the instance-state bundle, so they survive the activity being
 * recreated while the picker is shown. A result under code 5575 starts UploadFileToUriActivity
 * with the stored file path and the chosen destination URI. A result under code 5576 starts
 * DownloadFileFromUriActivity into the cache, using the stored code so that its result returns
 * here. Each stored value is cleared once it has been used.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.File;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;

public class TransferFileCapableActivity extends ActivityWithAdjustedActionBar
        implements FileToUploadPersistence, DownloadedFileActionPersistence {

    private static final String FILE_TO_SAVE_NAME = "file_to_save_name";
    private static final String REQUEST_CODE_AFTER_DOWNLOAD = "request_code_after_download";

    private File fileToSave = null;

    /**
     * Integer rather than int, so null can mean that no download is pending. It is saved only when
     * set.
     */
    private Integer requestCodeAfterDownload = null;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.containsKey(FILE_TO_SAVE_NAME))
            fileToSave = new File(savedInstanceState.getString(FILE_TO_SAVE_NAME));

        if (savedInstanceState != null && savedInstanceState.containsKey(REQUEST_CODE_AFTER_DOWNLOAD)) {
            requestCodeAfterDownload = savedInstanceState.getInt(REQUEST_CODE_AFTER_DOWNLOAD);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (fileToSave != null)
            outState.putString(FILE_TO_SAVE_NAME, fileToSave.getAbsolutePath());

        if (requestCodeAfterDownload != null)
            outState.putInt(REQUEST_CODE_AFTER_DOWNLOAD, requestCodeAfterDownload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 5575: destination picked for upload (see FilePickerHelper.selectFileToAutoUpload)
        if (requestCode == 5575 && resultCode == Activity.RESULT_OK) {
            Intent intent = new Intent(this, UploadFileToUriActivity.class);
            intent.putExtra(UploadFileToUriActivity.SOURCE_KEY, fileToSave.getAbsolutePath());
            intent.putExtra(UploadFileToUriActivity.DESTINATION_KEY, data.getData());
            startActivity(intent);
            // Cleared so that a later upload can't reuse this file.
            fileToSave = null;
        }
        // 5576: file picked for download (see FilePickerHelper.selectFileToAutoDownload)
        if (requestCode == 5576 && resultCode == Activity.RESULT_OK) {
            Intent intent = DownloadFileFromUriActivity.intoCache(this, data.getData());
            // The download screen's result returns to this activity's onActivityResult under the
            // code the caller gave to selectFileToAutoDownload.
            startActivityForResult(intent, requestCodeAfterDownload);
            requestCodeAfterDownload = null;
        }
    }

    @Override
    public void setFileToUpload(File toBeSaved) {
        this.fileToSave = toBeSaved;
    }

    @Override
    public void setRequestCodeAfterFileDownload(Integer requestCodeAfterDownload) {
        this.requestCodeAfterDownload = requestCodeAfterDownload;
    }

}
