/*
 * Checks the length of the stored name list against the column's length before showing
 * AddMultimediaDialog for the attribute's media type.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.widget.Toast;

import pl.com.norveno.android.amldata.LayerAttributeValue;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SaveSurveyActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.AddMultimediaDialog;

/**
 * Offers to add a file to a multimedia attribute while its column, which holds the file names,
 * has room for another.
 */
public final class MultimediaLimiterHelper {

    private MultimediaLimiterHelper() {
    }

    public static void showAddMultimediaDialogIfAllowed(SaveSurveyActivity activity, LayerAttributeValue attribute) {
        String names = attribute.getAttrTextValue();
        // A length of zero or less, or no names yet, never blocks. With length 100, 100 stored
        // characters are refused with a toast, while 99 let the dialog open.
        if (attribute.getLength() > 0 && names != null && names.length() >= attribute.getLength()) {
            Toast.makeText(activity, R.string.survey_attribute_no_room, Toast.LENGTH_LONG).show();
            return;
        }
        AddMultimediaDialog.newInstance(SaveSurveyActivity.MultimediaType.findType(attribute.getAttrType()), attribute.getAttrName())
                .show(activity.getSupportFragmentManager(), AddMultimediaDialog.TAG);
    }
}
