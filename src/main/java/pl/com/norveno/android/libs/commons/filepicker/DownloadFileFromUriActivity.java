package pl.com.norveno.android.libs.commons.filepicker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;

/**
 * Brings the file the user picked (SOURCE_KEY, a Uri) into the app (DESTINATION_KEY, a path);
 * the result carries the file as "downloaded_file_result_key".
 */
public class DownloadFileFromUriActivity extends TransferFileByUriBaseActivity {
    public static final String DOWNLOADED_FILE_RESULT_KEY = "downloaded_file_result_key";

    /**
     * Brings the picked file into the app's external cache, under its display name with the
     * characters a file name cannot hold replaced by "_".
     */
    public static Intent intoCache(Context context, Uri picked) {
        return new Intent(context, DownloadFileFromUriActivity.class)
                .putExtra(SOURCE_KEY, picked)
                .putExtra(DESTINATION_KEY, new File(context.getExternalCacheDir(), FileHelper.replaceIllegalCharsFromFileName(
                        FilePickerHelper.extractFileNameFromUri(context.getContentResolver(), picked), "_")).getAbsolutePath());
    }

    @Override
    protected Integer getTitleText() {
        return R.string.save_file_download_title;
    }

    @Override
    protected SaveFileRequest prepareParams() {
        File destination = new File(getIntent().getStringExtra(DESTINATION_KEY));
        destination.getParentFile().mkdirs();
        return new SaveFileRequest((Uri) getIntent().getParcelableExtra(SOURCE_KEY), Uri.fromFile(destination));
    }

    @Override
    protected Intent prepareSuccessResultIntentData(SaveFileResult result) {
        return new Intent().putExtra(DOWNLOADED_FILE_RESULT_KEY, new File(result.destination.getPath()));
    }
}
