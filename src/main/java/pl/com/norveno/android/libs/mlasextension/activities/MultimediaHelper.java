/*
 * Starts the capture and pick flows for photos, videos and voice records attached to a record, and
 * opens saved items for viewing. Capture methods check that some app handles the capture intent,
 * build an output file URI in the multimedia storage directory through FileProvider, and start the
 * activity for a result with one of the request codes below. Pick methods hand their request code
 * to FilePickerHelper and return a newly built output URI. Failure codes, including the duplicate
 * code, map to toast messages in showToastOnResultFailed, and output names combine record ID, a
 * counter and the current time.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.widget.Toast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;
import pl.com.norveno.android.libs.mlasextension.dialogs.commands.ShowNoActivityForIntentDialogCommand;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;

public class MultimediaHelper {

    /**
     * Request codes for picking an existing item; each differs from the capture codes, so
     * showToastOnResultFailed can tell them apart.
     */
    public static final int PICK_IMAGE_ACTIVITY_REQUEST_CODE = 150;
    public static final int PICK_VIDEO_ACTIVITY_REQUEST_CODE = 250;
    public static final int PICK_VOICE_ACTIVITY_REQUEST_CODE = 350;

    /**
     * Not a request code: MultimediaCopyTask returns it when the target name already exists in the
     * multimedia directory.
     */
    public static final int MULTIMEDIA_DUPLICATE_CODE = 999;

    /**
     * Request codes passed to startActivityForResult by the capture methods.
     */
    public static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
    public static final int CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE = 200;
    public static final int CAPTURE_VOICE_ACTIVITY_REQUEST_CODE = 300;

    /**
     * Returns the FileProvider URI the capture app writes to, or null when no app handles the
     * intent or the storage directory cannot be made; context must be an Activity, as the capture
     * methods cast it to start the intent.
     */
    public static Uri createNewMultimedia(Context context, SaveSurveyActivity.MultimediaType type, long recordId, int cnt) {
        switch (type) {
            case PHOTO:
                return takePhoto(context, recordId, cnt);
            case MOVIE:
                return recordVideo(context, recordId, cnt);
            case RECORD:
                return recordAudio(context, recordId, cnt);
            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Starts a picker for the type and returns a new output URI, which is null only when the
     * storage directory cannot be made; unlike the capture path it does not check for a handling
     * app first.
     */
    public static Uri addExistingMultimedia(Activity activity, SaveSurveyActivity.MultimediaType type, long recordId, int cnt) {
        switch (type) {
            case PHOTO:
                return addPhoto(activity, recordId, cnt);
            case MOVIE:
                return addVideo(activity, recordId, cnt);
            case RECORD:
                return addAudio(activity, recordId, cnt);
            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
    }

    /**
     * Looks up a message for a failed request code; the capture and pick chains test disjoint
     * codes, so at most one sets msg, and an unlisted code shows no toast.
     */
    public static void showToastOnResultFailed(Context context, int requestCode) {
        String msg = null;
        if(requestCode == MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE){
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_voice_error);
        }else if(requestCode == MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_take_picture_error);
        }else if(requestCode == MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE) {
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_record_movie_error);
        }
        if(requestCode == MultimediaHelper.PICK_VOICE_ACTIVITY_REQUEST_CODE){
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_voice_error);
        }else if(requestCode == MultimediaHelper.PICK_IMAGE_ACTIVITY_REQUEST_CODE) {
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_picture_error);
        }else if(requestCode == MultimediaHelper.PICK_VIDEO_ACTIVITY_REQUEST_CODE) {
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_pick_movie_error);
        }else if(requestCode == MultimediaHelper.MULTIMEDIA_DUPLICATE_CODE) {
            msg = context.getString(R.string.gps_measurment_save_layer_multimedia_tab_add_multimedia_error);
        }
        if(msg != null){
            Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
        }

    }

    private static Uri takePhoto(Context context, long recordId, int cnt) {
        Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.PHOTO, true);
        // Null here means the user was already shown a dialog or toast, so the intent is started
        // only when a URI exists.
        Uri fileUri = lookForSuitableIntentConsumer(context, intent, SaveSurveyActivity.MultimediaType.PHOTO, true, recordId, cnt);
        if (fileUri != null) {
            // EXTRA_OUTPUT makes the camera app write the full image to this URI instead of
            // returning only a thumbnail.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((Activity) context).startActivityForResult(intent, MultimediaHelper.CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
        }
        return fileUri;
    }

    private static Uri addPhoto(Activity  activity, long recordId, int cnt){
        FilePickerHelper.selectFileToDownload(activity, FilePickerTypes.PHOTOS, PICK_IMAGE_ACTIVITY_REQUEST_CODE);
        // No file is created here; only the name and its URI are built.
        return  getOutputMediaFileUri(activity, SaveSurveyActivity.MultimediaType.PHOTO, recordId, cnt);
    }

    /**
     * Same flow as takePhoto, with the video capture action and
     * CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE.
     */
    private static Uri recordVideo(Context context, long recordId, int cnt) {
        Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.MOVIE, true);
        Uri fileUri = lookForSuitableIntentConsumer(context, intent, SaveSurveyActivity.MultimediaType.MOVIE, true, recordId, cnt);
        if (fileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            ((Activity) context).startActivityForResult(intent, MultimediaHelper.CAPTURE_VIDEO_ACTIVITY_REQUEST_CODE);
        }
        return fileUri;
    }

    private static Uri addVideo(Activity  activity, long recordId, int cnt){
        FilePickerHelper.selectFileToDownload(activity, FilePickerTypes.MOVIES, PICK_VIDEO_ACTIVITY_REQUEST_CODE);
        return  getOutputMediaFileUri(activity, SaveSurveyActivity.MultimediaType.MOVIE, recordId, cnt);
    }

    /**
     * Same flow again with the sound recorder action, plus the explicit write grant below.
     */
    private static Uri recordAudio(Context context, long recordId, int cnt) {
        Intent intent = prepareIntentAvailability(SaveSurveyActivity.MultimediaType.RECORD, true);
        Uri fileUri = lookForSuitableIntentConsumer(context, intent, SaveSurveyActivity.MultimediaType.RECORD, true, recordId, cnt);
        if (fileUri != null) {
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            // unlike a photo's or a video's capture, the system grants the recorder no write access
            // to the output by itself
            intent.setClipData(ClipData.newRawUri(null, fileUri));
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            ((Activity) context).startActivityForResult(intent, MultimediaHelper.CAPTURE_VOICE_ACTIVITY_REQUEST_CODE);
        }
        return fileUri;
    }

    private static Uri addAudio(Activity  activity, long recordId, int cnt){
        FilePickerHelper.selectFileToDownload(activity, FilePickerTypes.RECORDS, PICK_VOICE_ACTIVITY_REQUEST_CODE);
        return  getOutputMediaFileUri(activity, SaveSurveyActivity.MultimediaType.RECORD, recordId, cnt);
    }

    public static void openFullItem(Context context, File file, SaveSurveyActivity.MultimediaType type) {
        openItem(context, file, type);
    }

    /**
     * Shares the file through the app's FileProvider with read permission and the type's default
     * MIME; when no app can view it a dialog names the missing kind, and a missing file shows an
     * error dialog with its name instead.
     */
    private static void openItem(Context context, File file, SaveSurveyActivity.MultimediaType type) {
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The authority must match the provider declared in the manifest, and FileProvider
            // throws IllegalArgumentException if the file lies outside its configured paths.
            intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file), getIntentDataType(type));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Without this check startActivity would throw ActivityNotFoundException when no app
            // can handle the view intent.
            if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0)
                context.startActivity(intent);
            else {
                ShowNoActivityForIntentDialogCommand showDialog =
                        new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) context).getSupportFragmentManager(),
                                new NoActivityForIntentDialog.ExternalIntents[]{getNoSuitablePlayIntentsMessage(type)});
                showDialog.executeCommand();
            }
        } else {
            showNoFileError(context, file.getName());
        }
    }


    //=========================================   PRIVATE METHODS   ==============================================================================================


    private static Uri lookForSuitableIntentConsumer(Context context, Intent intent, SaveSurveyActivity.MultimediaType type,
                                                     boolean takeNew, long recordId, int cnt) {
        // Returns the output URI only when some activity resolves the intent and the storage
        // directory exists or can be made; otherwise the user sees a dialog or a toast and null is
        // returned.
        if (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() == 0) {
            // The cast requires context to be an AppCompatActivity.
            ShowNoActivityForIntentDialogCommand showDialog =
                    new ShowNoActivityForIntentDialogCommand(((AppCompatActivity) context).getSupportFragmentManager(),
                            new NoActivityForIntentDialog.ExternalIntents[]{getNoSuitableRecordIntentsMessage(type, takeNew)});
            showDialog.executeCommand();
        } else {
            Uri fileUri = getOutputMediaFileUri(context, type, recordId, cnt);
            if (fileUri == null) {
                Toast.makeText(context, R.string.gps_measurment_save_layer_multimedia_tab_take_error, Toast.LENGTH_LONG).show();
            } else {
                return fileUri;
            }
        }
        return null;
    }

    /**
     * Maps a type to the dialog entry for a missing viewer; a type outside the three cases reaches
     * the throw after the switch.
     */
    private static NoActivityForIntentDialog.ExternalIntents getNoSuitablePlayIntentsMessage(SaveSurveyActivity.MultimediaType type) {
        switch (type) {
            case PHOTO:
                return NoActivityForIntentDialog.ExternalIntents.OPEN_PHOTO;
            case MOVIE:
                return NoActivityForIntentDialog.ExternalIntents.PLAY_MOVIE;
            case RECORD:
                return NoActivityForIntentDialog.ExternalIntents.PLAY_AUDIO;
        }
        throw new IllegalArgumentException("No such multimedia type: " + type.toString());
    }

    /**
     * takeNew selects the capture variant and false the pick variant, e.g. MOVIE with false gives
     * PICK_MOVIE.
     */
    private static NoActivityForIntentDialog.ExternalIntents getNoSuitableRecordIntentsMessage(SaveSurveyActivity.MultimediaType type, boolean takeNew) {
        switch (type) {
            case PHOTO:
                if (takeNew)
                    return NoActivityForIntentDialog.ExternalIntents.TAKE_PHOTO;
                else
                    return NoActivityForIntentDialog.ExternalIntents.PICK_PHOTO;
            case MOVIE:
                if (takeNew)
                    return NoActivityForIntentDialog.ExternalIntents.RECORD_MOVIE;
                else
                    return NoActivityForIntentDialog.ExternalIntents.PICK_MOVIE;
            case RECORD:
                if (takeNew)
                    return NoActivityForIntentDialog.ExternalIntents.RECORD_VOICE;
                else
                    return NoActivityForIntentDialog.ExternalIntents.PICK_VOICE;
        }
        throw new IllegalArgumentException("No such multimedia type: " + type.toString());
    }

    /**
     * Builds a local-only ACTION_GET_CONTENT intent with the type's MIME, but when takeNew is true
     * it is replaced by a bare capture intent, so the GET_CONTENT action and EXTRA_LOCAL_ONLY are
     * dropped.
     */
    private static Intent prepareIntentAvailability(SaveSurveyActivity.MultimediaType type, boolean takeNew) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        switch (type) {
            case PHOTO:
                if (takeNew)
                    intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                else
                    intent.setType(FilePickerTypes.PHOTOS.getDefaultMime());
                break;
            case MOVIE:
                if (takeNew)
                    intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                else
                    intent.setType(FilePickerTypes.MOVIES.getDefaultMime());
                break;
            case RECORD:
                if (takeNew)
                    intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
                else
                    intent.setType(FilePickerTypes.RECORDS.getDefaultMime());
                break;
            default:
                throw new IllegalArgumentException("No such multimedia type: " + type.toString());
        }
        return intent;
    }

    /**
     * Gives the MIME set on the view intent in openItem.
     */
    private static String getIntentDataType(SaveSurveyActivity.MultimediaType type) {
        switch (type) {
            case PHOTO:
                return FilePickerTypes.PHOTOS.getDefaultMime();
            case MOVIE:
                return FilePickerTypes.MOVIES.getDefaultMime();
            case RECORD:
                return FilePickerTypes.RECORDS.getDefaultMime();
        }
        throw new IllegalArgumentException("No such multimedia type: " + type.toString());
    }

    private static void showNoFileError(Context ctx, String filename) {
        String message;
        // The resource string is a format pattern taking the file name; Locale.ENGLISH keeps the
        // formatting the same whatever the device locale.
        message = String.format(Locale.ENGLISH, ctx.getString(R.string.gps_measurment_save_layer_multimedia_tab_no_file_error), filename);

        AlertDialog alertDialog = new AlertDialog.Builder(ctx)
                .setIcon(R.drawable.ic_action_warning)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .create();

        alertDialog.setCanceledOnTouchOutside(true);
        // Must come before show, since a window feature has to be requested before the dialog
        // installs its content.
        alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        alertDialog.show();
    }

    /**
     * Returns null when the storage directory cannot be made; otherwise wraps the file in a
     * FileProvider URI under the package name plus ".provider" authority.
     */
    private static Uri getOutputMediaFileUri(Context context, SaveSurveyActivity.MultimediaType type,
                                             long recordId, int cnt) {
        File file = getOutputMediaFile(context, type, recordId, cnt);
        if (file == null) {
            return null;
        } else {
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        }

    }

    /**
     * Makes sure the shared multimedia directory exists but does not create the file itself; a
     * failed mkdirs gives null.
     */
    private static File getOutputMediaFile(Context context, SaveSurveyActivity.MultimediaType type,
                                           long recordId, int cnt) {

        File mediaStorageDir = MultimediaStorage.getInstance().getMultimediaDir();
        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                return null;
            }
        }

        // Create a media file name
        String fileName = getFileName(context, type, recordId, cnt);

        return new File(mediaStorageDir, fileName);
    }

    private static String getFileName(Context context, SaveSurveyActivity.MultimediaType type,
                                      long recordId, int cnt) {
        // Example: record 12 with counter 3 gives the prefix "12_3_"; the postfix is the current
        // time formatted with the pattern in R.string.default_file_name, followed by the type's
        // extension resource.
        String prefix = "";
        prefix += recordId;
        prefix += "_";
        prefix += cnt;
        prefix += "_";
        String postfix = "";
        String dateFormat = new SimpleDateFormat(context.getResources().getString(R.string.default_file_name),
                Locale.ENGLISH).format(new Date());
        postfix += dateFormat;
        // A type outside these three gets no extension, leaving just the prefix and the time.
        if (SaveSurveyActivity.MultimediaType.PHOTO.equals(type)) {
            postfix += context.getResources().getString(R.string.default_photo_extension);
        } else if (SaveSurveyActivity.MultimediaType.MOVIE.equals(type)) {
            postfix += context.getResources().getString(R.string.default_movie_extension);
        } else if (SaveSurveyActivity.MultimediaType.RECORD.equals(type)) {
            postfix += context.getResources().getString(R.string.default_audio_extension);
        }
        return prefix + postfix;
    }
}
