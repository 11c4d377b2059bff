package pl.com.norveno.android.libs.commons.filepicker;

import android.net.Uri;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

/**
 * Saves a file of the app (SOURCE_KEY, a path) to the place the user picked (DESTINATION_KEY,
 * a Uri).
 */
public class UploadFileToUriActivity extends TransferFileByUriBaseActivity {

    @Override
    protected Integer getTitleText() {
        return R.string.save_file_upload_title;
    }

    @Override
    protected SaveFileRequest prepareParams() {
        File source = new File(getIntent().getStringExtra(SOURCE_KEY));
        return new SaveFileRequest(Uri.fromFile(source), (Uri) getIntent().getParcelableExtra(DESTINATION_KEY));
    }
}
