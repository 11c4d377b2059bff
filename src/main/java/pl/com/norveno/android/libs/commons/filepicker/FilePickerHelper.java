/*
 * Opens the system document picker and reads metadata of picked content URIs. Each of the three
 * select methods builds an ACTION_OPEN_DOCUMENT or ACTION_CREATE_DOCUMENT intent and starts it for
 * a result on the given activity. The two auto variants first store state on the activity through
 * DownloadedFileActionPersistence or FileToUploadPersistence, then use the fixed request codes
 * 5576 and 5575, which TransferFileCapableActivity.onActivityResult picks up. Their caller must
 * therefore implement that interface, or an IllegalStateException is thrown. The remaining methods
 * ask the content resolver or MimeTypeMap for a URI's type, display name and size.
 */
package pl.com.norveno.android.libs.commons.filepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;

public class FilePickerHelper {

    /**
     * The picked document's URI comes back in the result intent's data, delivered to the parent's
     * onActivityResult under the caller's requestCode.
     */
    public static void selectFileToDownload(Activity parent, FilePickerTypes typeSelected, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // A picker type with several MIME types can't go in setType alone, so the intent gets the
        // ALL type and the real list goes in EXTRA_MIME_TYPES. A single type is set directly.
        if (typeSelected.hasMultipleMimeTypes()) {
            intent.setType(FilePickerTypes.ALL.getDefaultMime());
            intent.putExtra(Intent.EXTRA_MIME_TYPES, typeSelected.getAllMimes());
        } else {
            intent.setType(typeSelected.getDefaultMime());
        }

        parent.startActivityForResult(intent, requestCode);
    }

    public static void selectFileToAutoDownload(Activity parent, FilePickerTypes typeSelected, int requestCode) {
        // A null parent also fails this check and ends in the exception. The caller's requestCode
        // is only stored here, and the picker itself runs under 5576; that stored code is used
        // later to start the download.
        if (parent instanceof DownloadedFileActionPersistence) {
            ((DownloadedFileActionPersistence) parent).setRequestCodeAfterFileDownload(requestCode);

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            if (typeSelected.hasMultipleMimeTypes()) {
                intent.setType(FilePickerTypes.ALL.getDefaultMime());
                intent.putExtra(Intent.EXTRA_MIME_TYPES, typeSelected.getAllMimes());
            } else {
                intent.setType(typeSelected.getDefaultMime());
            }

            // request code handled by TransferFileCapableActivity after a file is picked for download
            parent.startActivityForResult(intent, 5576);
        } else
            throw new IllegalStateException("Parent must implement DownloadFileFromFilePickerPersistence: " + ((parent != null) ? parent.getClass().getName() : "unknown"));
    }

    public static void selectFileToAutoUpload(Activity parent, File fileToSave, FilePickerTypes typeSelected) {
        if (parent instanceof FileToUploadPersistence) {
            ((FileToUploadPersistence) parent).setFileToUpload(fileToSave);

            // ACTION_CREATE_DOCUMENT lets the user choose where a new document goes, and
            // EXTRA_TITLE proposes the local file's name for it.
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(typeSelected.getDefaultMime());
            intent.putExtra(Intent.EXTRA_TITLE, fileToSave.getName());

            // request code handled by TransferFileCapableActivity after a destination is picked for upload
            parent.startActivityForResult(intent, 5575);
        } else
            throw new IllegalStateException("Parent must implement SavedFilePersistenceForFilePicker: " + ((parent != null) ? parent.getClass().getName() : "unknown"));
    }

    public static String getMimeType(Context context, Uri uri) {
        String mimeType;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = context.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }
        return mimeType;
    }

    public static String extractFileNameFromUri(ContentResolver resolver, Uri selectedUri) {
        String result = null;
        if (selectedUri != null && selectedUri.getPath() != null) {
            // All columns are queried and only the first row is read. A null URI, a URI without a
            // path, a null cursor or an empty cursor all leave the result null.
            Cursor returnCursor = resolver.query(selectedUri, null, null, null, null, null);
            try {
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    result = returnCursor.getString(nameIndex);
                }
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        }
        return result;
    }

    public static Integer getFileSize(ContentResolver resolver, Uri selectedUri) {
        Integer result = null;
        if (selectedUri != null && selectedUri.getPath() != null) {
            // SIZE is read as text and parsed into an Integer. A null size leaves null, and a
            // value outside the int range, such as 3000000000, fails parsing and also leaves null.
            Cursor returnCursor = resolver.query(selectedUri, null, null, null, null, null);
            try {
                if (returnCursor != null && returnCursor.moveToFirst()) {
                    int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                    if (!returnCursor.isNull(sizeIndex))
                        result = Integer.valueOf(returnCursor.getString(sizeIndex));
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            } finally {
                if (returnCursor != null) {
                    returnCursor.close();
                }
            }
        }
        return result;
    }

}
