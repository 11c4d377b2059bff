package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.gui;

import android.content.Context;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlasextension.R;

/**
 * Messages of the survey tool.
 */
public final class SurveyDialogs {

    private SurveyDialogs() {
    }

    /**
     * The map shows a place that the project's system does not cover, so no survey starts there.
     */
    public static void showGeometryOutOfSridBoundsDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }
}
