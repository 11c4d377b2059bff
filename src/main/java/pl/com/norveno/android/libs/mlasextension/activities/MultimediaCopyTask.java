/*
 * Copies a picked media item from a content URI into the multimedia directory on a background
 * thread, while a non-cancelable progress dialog covers the activity. onPreExecute shows the
 * dialog, doInBackground builds the target name and copies, and onPostExecute removes the dialog
 * and reports to the activity, which must implement MultimediaCopyListener. The activity field is
 * shared by all three steps, so setActivity changes where the dialog and the result go. A null
 * result means success and any other value is a failure code. The static getPath helpers turn
 * document, content and file URIs into filesystem paths and stand apart from the copy.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Takes one Intent whose data is the source URI and publishes no progress; the Integer result is
 * null on success, MULTIMEDIA_DUPLICATE_CODE when the target name is taken, or requestCode when
 * the copy throws.
 */
public class MultimediaCopyTask extends AsyncTask<Intent, Void, Integer> {

    /**
     * Implemented by the activity; a null resultCode means the copy succeeded and fileName is the
     * new file's name, otherwise fileName is null.
     */
    public interface MultimediaCopyListener {
        void onFinishMultimediaCopyTask(Integer resultCode, String fileName, int requestCode);
    }

    private AppCompatActivity activity;
    /**
     * Set in doInBackground and read in onPostExecute to report the copied file's name.
     */
    private File dstFile;
    private File multimediaDir;
    private int requestCode;
    /**
     * Only its path is used, as the source of the copy's base name.
     */
    private Uri requestUri;

    public MultimediaCopyTask(AppCompatActivity activity, File multimediaDir, int requestCode, Uri requestUri) {
        this.requestCode = requestCode;
        this.requestUri = requestUri;
        this.activity = activity;
        this.multimediaDir = multimediaDir;
    }

    /**
     * onPostExecute reads this field when it runs, so the result goes to the activity set last,
     * which must also implement MultimediaCopyListener.
     */
    public void setActivity(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Any dialog already under ProgressInfoDialogFragment.TAG is removed in the same transaction
     * so only one progress dialog shows; commitAllowingStateLoss lets the commit go through even
     * after the activity state was saved.
     */
    protected void onPreExecute() {
        ProgressInfoDialogFragment pi = new ProgressInfoDialogFragment();
        pi.setCancelable(false);
        pi.setProgressInfo(activity.getString(R.string.gps_measurment_save_layer_multimedia_tab_preparing_files));
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.add(pi, ProgressInfoDialogFragment.TAG);
        transaction.commitAllowingStateLoss();

        super.onPreExecute();
    }

    @Override
    protected Integer doInBackground(Intent... intents) {
        // Only the first intent is read; its data URI is both the copy source and the input for
        // naming.
        Uri src = intents[0].getData();
        // Used only for its extension; the File object points at no real file.
        File srcTempFile = determineSrcFileName(activity, src);

        // The base comes from FileHelper.getFileWithoutExtension on the request URI's path and the
        // extension from the source name; getName on the next line keeps only the last path
        // segment.
        File desiredName = new File(FileHelper.getFileWithoutExtension(new File(requestUri.getPath())) + "." + FileHelper.getExtensionOfFile(srcTempFile));
        dstFile = new File(multimediaDir, desiredName.getName());
        // A same-named file already in the directory ends the task before any copy, so an existing
        // file found here is not overwritten.
        for (File file : multimediaDir.listFiles()) {
            if (file.getName().equals(dstFile.getName())) {
                return MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE;
            }
        }
        try {
            FileHelper.copyWithProgress(activity.getContentResolver(), src, dstFile, null, null);

        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy returns requestCode, so the listener receives the code of the request
            // that started the task as its failure value.
            return requestCode;
        }

        // Null tells onPostExecute the copy succeeded.
        return null;
        
    }

    /**
     * Prefers the display name FilePickerHelper reads through the content resolver; when there is
     * none, builds a random UUID name with an extension guessed from the MIME type.
     */
    private File determineSrcFileName(AppCompatActivity activity, Uri src) {
        String fileName = FilePickerHelper.extractFileNameFromUri(activity.getContentResolver(), src);
        if (StringUtils.isNullOrEmpty(fileName)) {
            fileName = UUID.randomUUID().toString();
            // attempt to find mime of content
            String mime = FilePickerHelper.getMimeType(activity, src);
            String extension = tryToDetermineExtensionByMime(mime);
            if(StringUtils.isNullOrEmpty(extension)) {
                try{
                    fileName += "."
                            + FileHelper.getExtensionOfFile(new File(requestUri.getPath()));
                }catch (Exception e){
                    e.printStackTrace();
                    fileName += ".mp4";
                }
            }else{
                fileName += "." + extension;
            }
        }
        return new File(fileName);
    }

    /**
     * Any MIME containing "image", case ignored, gives jpg, e.g. "Image/PNG" gives jpg; null,
     * empty or any other MIME, such as "audio/mpeg", gives mp4.
     */
    private String tryToDetermineExtensionByMime(String mime){
        if(StringUtils.isNullOrEmpty(mime)){
            return "mp4";
        }else{
            String mimeLowercase = mime.toLowerCase();
            if(mimeLowercase.contains("image")) {
                return "jpg";
            }else{
                return "mp4";
            }
        }
    }

    /**
     * Resolves a URI to a filesystem path, or null when it cannot; on KitKat and later, document
     * URIs are handled by provider authority, while other URIs go by scheme: content URIs are
     * queried for their _data column and file URIs return their path.
     */
    public static String getPath(final Context context, final Uri uri) {

        final boolean needToCheckUri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
        Uri contentUri = null;
        // Uri is different in versions after KITKAT (Android 4.4), we need to
        // deal with different Uris.
        if (needToCheckUri && DocumentsContract.isDocumentUri(context, uri)) {
            if (isExternalStorageDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // A document ID such as "primary:DCIM/a.jpg" splits into volume and relative path,
                // giving the external storage directory plus "/DCIM/a.jpg"; other volumes fall
                // through to null.
                final String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                // A downloads document ID that is not numeric, such as "msf:12", gives no path.
                try {
                    // A numeric ID such as "42" is appended to the public downloads URI, which is
                    // then queried for its _data column.
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.valueOf(id)), null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            } else if (isMediaDocument(uri)) {
                final String docId = DocumentsContract.getDocumentId(uri);
                // An ID such as "image:7" selects the image collection and queries the row whose
                // _id is 7.
                final String[] split = docId.split(":");
                final String type = split[0];
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                return getDataColumn(context, contentUri, "_id=?", new String[] {
                        split[1]
                });
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        } else if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    /**
     * Returns the _data value of the first matching row, or null when the query gives no cursor or
     * no rows; getColumnIndexOrThrow throws if the provider has no such column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
            String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            // The cursor is closed on every path, including a thrown exception.
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Authority checks getPath uses to decide how a document ID is read.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    @Override
    protected void onPostExecute(Integer o) {
        // The progress dialog is removed before the listener runs, whatever the result.
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment prev = fragmentManager.findFragmentByTag(ProgressInfoDialogFragment.TAG);
        if (prev != null) {
            transaction.remove(prev);
        }
        transaction.commitAllowingStateLoss();

        // The file name is passed only when the copy succeeded; on failure the listener gets null
        // with the failure code.
        if (o == null) {
            ((MultimediaCopyListener)activity).onFinishMultimediaCopyTask(o , dstFile.getName(), requestCode);
        }else{
            ((MultimediaCopyListener)activity).onFinishMultimediaCopyTask(o , null, requestCode);
        }

        super.onPostExecute(o);
    }
}
