/*
 * Handles the survey item of the settings list with a single-choice dialog and keeps the chosen
 * method in a separate shared-preferences file, under the two public constants.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.settings.SettingsMeasurementMlasItemFactory;
import pl.com.norveno.android.settings.SettingsAdapterItem;

/**
 * Settings with the survey item: how new survey points are taken by default, from the GPS or by
 * tapping the map.
 */
public class ExtendedSettingsActivity extends SettingsActivity {
    public static final String SURVEY_PREFS = "pl.com.norveno.android.survey";
    public static final String DEFAULT_SURVEY_METHOD_KEY = "defaultSurveyMethod";

    @Override
    protected void onOtherItemClick(SettingsAdapterItem item) {
        // Items other than the survey item are ignored here.
        if (item.getId() != SettingsMeasurementMlasItemFactory.ID_SURVEY) {
            return;
        }
        final String[] methods = getResources().getStringArray(R.array.survey_method_values);
        // While nothing is stored yet, the first entry of survey_method_values is the default.
        String current = getSharedPreferences(SURVEY_PREFS, Context.MODE_PRIVATE).getString(DEFAULT_SURVEY_METHOD_KEY, methods[0]);
        // checked stays 0 when the stored value is no longer among the values, so the first choice
        // is marked instead.
        int checked = 0;
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals(current)) {
                checked = i;
            }
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_item_survey)
                .setSingleChoiceItems(R.array.survey_method_names, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSharedPreferences(SURVEY_PREFS, Context.MODE_PRIVATE).edit()
                                .putString(DEFAULT_SURVEY_METHOD_KEY, methods[which]).apply();
                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.close, null)
                .show();
    }
}
