/*
 * Both buttons act through local broadcasts on the MapComponent's manager. Continuing sends
 * ACTION_START_LAYER_MEASUREMENT with the backup file's path under "backupFilePath". Discarding
 * deletes the backup and, when asked, sends the same action without a path.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.SurveyToolXmlFileBackup;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Offers to take up the survey that the app left unfinished; otherwise its backup is deleted
 * and, with "deleteFileStartTool", a new survey starts.
 */
public class UnfinishedMeasurementDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.survey_unfinished)
                .setPositiveButton(R.string.survey_unfinished_continue, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        start(new Intent(MapViewEventsExtended.ACTION_START_LAYER_MEASUREMENT)
                                .putExtra("backupFilePath", SurveyToolXmlFileBackup.getBackupFile().getPath()));
                    }
                })
                .setNegativeButton(R.string.survey_unfinished_discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The backup is deleted first; a new start then carries no backup path.
                        SurveyToolXmlFileBackup.deleteBackup();
                        // With no arguments, or with the flag false, discarding only deletes the
                        // backup and no survey starts.
                        if (getArguments() != null && getArguments().getBoolean("deleteFileStartTool")) {
                            start(new Intent(MapViewEventsExtended.ACTION_START_LAYER_MEASUREMENT));
                        }
                    }
                })
                .create();
    }

    /**
     * Shared by both buttons; whatever receives the action decides how the survey starts.
     */
    private static void start(Intent intent) {
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(intent);
    }
}
