/*
 * Shows a modal alert whose two buttons each post one local broadcast through the MapComponent
 * singleton's LocalBroadcastManager, carrying true to take the average or false to cancel. The
 * fragment holds no state and no reference to the tool, so the answer reaches the tool only
 * through the action and the extra key used in send.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.mapview.MapViewEventsExtended;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Stands while the survey tool averages GPS fixes (its panel counts them): taking the average, or
 * cancelling, is told to the tool ("mapView:averageGpsPoints" with "averagedGpsPointsKey").
 */
public class AverageGpsPointsDialog extends DialogFragment {
    public static final String TAG = AverageGpsPointsDialog.class.getSimpleName();

    /**
     * The tool that averages: true takes the average, false drops it.
     */
    public interface AveragingGpsFeedback {
        void onAveragingGpsDialogResult(Boolean averagedGpsPoints);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches do not close it, so the user can leave only through a
        // button, and each button sends an answer.
        setCancelable(false);
        return new AlertDialog.Builder(getActivity())
                .setMessage(R.string.survey_averaging)
                .setPositiveButton(R.string.survey_averaging_take, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(true);
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        send(false);
                    }
                })
                .create();
    }

    /**
     * Static, so it needs only the singleton manager. The receiver must read the boolean under
     * this same key string.
     */
    private static void send(boolean averaged) {
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent(MapViewEventsExtended.ACTION_AVERAGE_GPS_POINTS)
                .putExtra("averagedGpsPointsKey", averaged));
    }
}
