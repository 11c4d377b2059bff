/*
 * Builds the settings list for this app by filling the inherited adapter sAdapter with headers and
 * items inside the base screen's section hooks. Clicks go through TMapSettingsItemClicked, which
 * handles ids 17 to 20 here and passes every other id to the base listener. The satellite-monitor
 * icon is re-checked against login state each time it is requested. The surveys item appears only
 * when that feature is not disabled. Choosing a different language stores it, returns
 * LANGUAGE_CHANGED_RESULT and closes the screen.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.mlas.activities.TaxusBrowser;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedSettingsActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsMeasurementItemFactory;

public class TMapSettingsActivity extends ExtendedSettingsActivity {

    @Override
    protected void prepareDataOptions() {
        // Header row for the data section. The measurement header uses the same -1 and
        // TYPE_SEPARATOR arguments.
        sAdapter.addItem(new SettingsAdapterItem(
                -1,
                SettingsAdapterItem.TYPE_SEPARATOR,
                null,
                getString(R.string.settings_items_separator_data),
                null,
                null));
        // An anonymous subclass is used so that each call to getIconRes re-checks login state
        // instead of returning the drawable passed to the constructor.
        sAdapter.addItem(new SettingsAdapterItem(
                ID_SAT_MONITOR,
                SettingsAdapterItem.TYPE_ITEM,
                R.drawable.settings_sat_monitor,
                getString(R.string.sat_monitor),
                getString(R.string.sat_monitor_description),
                null) {
            @Override
            public Integer getIconRes() {
                return getSatMonitorIconRes();
            }
        });
    }

    /**
     * Returns the logged-in drawable when SatMonitorPersister reports a logged-in user, and the
     * plain drawable otherwise.
     */
    private Integer getSatMonitorIconRes() {
        if (SatMonitorPersister.isUserLoggedIn(this)) {
            return R.drawable.settings_sat_monitor_loggedin;
        }
        return R.drawable.settings_sat_monitor;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.updateResources(newBase));
    }

    @Override
    protected void prepareMeasurementSection() {
        // This checkbox starts checked or unchecked according to AppProperties, read when the
        // section is built.
        SettingsAdapterItem saiPersistentAttributes = new SettingsAdapterItem(
                ID_PERSISTENT_ATTRIBUTES,
                SettingsAdapterItem.TYPE_CHECKBOX,
                R.drawable.persistent_attributes,
                getString(R.string.settings_item_persistent_attributes),
                getString(R.string.settings_item_desc_persistent_attributes),
                persistentAttributesSet());
        SettingsAdapterItem saiLocalization = new SettingsAdapterItem(
                ID_LOCALIZATION,
                SettingsAdapterItem.TYPE_ITEM,
                R.drawable.settings_localization,
                getString(R.string.gps_localization_title),
                getString(R.string.gps_localization_description),
                null);
        // Ids 17 to 20 must match the cases in TMapSettingsItemClicked.onItemClick. An item with
        // any other id would be handled by the base listener instead.
        SettingsAdapterItem saiGpsQuality = new SettingsAdapterItem(
                17,
                SettingsAdapterItem.TYPE_ITEM,
                R.drawable.ic_gps_quality,
                getString(R.string.settings_item_survey_gps_quality),
                getString(R.string.settings_item_desc_survey_gps_quality),
                null);
        SettingsAdapterItem saiNotifications = new SettingsAdapterItem(
                18,
                SettingsAdapterItem.TYPE_ITEM,
                R.drawable.ic_notifications,
                getString(R.string.settings_item_notifications),
                getString(R.string.settings_item_desc_notifications),
                null);
        SettingsAdapterItem saiRangefinder = new SettingsAdapterItem(
                19,
                SettingsAdapterItem.TYPE_ITEM,
                R.drawable.ic_rangefinder,
                getString(R.string.layerMeasurementTool_settings_rangefinder),
                getString(R.string.settings_item_desc_rangefinder),
                null);
        SettingsAdapterItem saiTrackLog = new SettingsAdapterItem(
                20,
                SettingsAdapterItem.TYPE_ITEM,
                R.drawable.ic_tracklog,
                getString(R.string.layerMeasurementTool_settings_tracklog),
                getString(R.string.settings_item_desc_tracklog),
                null);

        // Items are added in display order: header, persistent attributes, localization,
        // rangefinder, GPS quality, notifications, track log. This differs from the order they are
        // created above.
        sAdapter.addItem(
                new SettingsAdapterItem(-1,
                        SettingsAdapterItem.TYPE_SEPARATOR,
                        null,
                        getString(R.string.settings_items_separator_measurements),
                        null, null));
        sAdapter.addItem(saiPersistentAttributes);
        sAdapter.addItem(saiLocalization);
        sAdapter.addItem(saiRangefinder);
        sAdapter.addItem(saiGpsQuality);
        sAdapter.addItem(saiNotifications);
        sAdapter.addItem(saiTrackLog);

        // Any survey feature state other than DISABLED adds the factory-made survey item at the
        // end of the section.
        if (!AppFeatures.getInstance().stateOfSurveys().equals(AppFeatureState.DISABLED)) {
            SettingsAdapterItem saiSurvey = SettingsMeasurementItemFactory.getInstance().create(this);
            sAdapter.addItem(saiSurvey);
        }
    }

    private boolean persistentAttributesSet() {
        return AppProperties.getInstance().getPersistentAttributes();
    }

    @Override
    public synchronized void userManual() {
        startActivity(new Intent(this, TaxusBrowser.class));
    }

    @Override
    protected void languageSettings() {
        // The adapter holds language display values. getLanguageList maps language codes to those
        // values, and getLanguage() is compared against them.
        final List<String> values = new ArrayList<String>(getLanguageListValues());

        final SettingsActivity.LanguageArrayAdapter langAdapt = new SettingsActivity.LanguageArrayAdapter(this, values);

        // Fall back to English when the current language is not on the list
        int position;
        // If the "en" value is also missing from the list, position stays -1 and no row starts
        // checked.
        if (langAdapt.getPosition(getLanguage()) == -1)
            position = langAdapt.getPosition(getLanguageList().get("en"));
        else
            position = langAdapt.getPosition(getLanguage());

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.language)
                .setCancelable(true)
                .setNeutralButton(R.string.close, null)
                .setSingleChoiceItems(langAdapt, position, new DialogInterface.OnClickListener() {

                    // Tapping the current language's row only dismisses the dialog. Tapping
                    // another row walks the code-to-value map to find the entry whose value is
                    // that row, stores its code as the language, and finishes the activity.
                    public void onClick(DialogInterface dialog, int item) {

                        Iterator<Map.Entry<String, String>> it = getLanguageList().entrySet().iterator();

                        while (it.hasNext()) {

                            Map.Entry<String, String> pairs = it.next();

                            if (getLanguage() != langAdapt.getItem(item))
                                if (pairs.getValue() == langAdapt.getItem(item)) {
                                    AppProperties app = AppProperties.getInstance();
                                    app.getColorFilter();

                                    app.setLanguage(pairs.getKey());

                                    // LANGUAGE_CHANGED_RESULT is set only after a different language has
                                    // been stored, and the screen then closes.
                                    setResult(LANGUAGE_CHANGED_RESULT);
                                    finish();

                                    break;
                                }
                        }
                        // The dialog is dismissed on every path, including after finish() has been
                        // called.
                        dialog.dismiss();
                    }
                }).create();

        // Back, an outside touch or the neutral button all close the dialog without changing the
        // language.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    @Override
    protected void prepareLanguageOptions() {
        // The flag icon comes from getLanguageFlag() once, when this section is built.
        sAdapter.addItem(new SettingsAdapterItem(
                ID_LANGUAGE,
                SettingsAdapterItem.TYPE_ITEM,
                getLanguageFlag(),
                getString(R.string.language),
                getString(R.string.set_language),
                null));

    }

    @Override
    protected AdapterView.OnItemClickListener getSettingsClickListener() {
        // The listener is created on first use and cached in the inherited field, so every call
        // returns the same instance.
        if (settingsClickListener == null) settingsClickListener = new TMapSettingsItemClicked();
        return settingsClickListener;
    }

    @Override
    protected String prepareHelpDescription() {
        // No help text is supplied for this screen.
        return "";
    }

    /**
     * Handles the four ids created in prepareMeasurementSection and passes every other click to
     * SettingsClickListener.
     */
    protected class TMapSettingsItemClicked extends SettingsActivity.SettingsClickListener {
        protected TMapSettingsItemClicked() {
            super();
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
            // The id comes from the adapter item at the clicked position, so a header row with id
            // -1 goes to the default branch.
            Integer selectedItem = sAdapter.get(position).getId();

            switch (selectedItem) {

                case 17:
                    showGpsQualityConfig();
                    break;
                case 18:
                    showNotificationsConfig();
                    break;
                case 19:
                    showRangefinderDialog();
                    break;
                case 20:
                    showTrackLogConfig();
                    break;

                default:
                    super.onItemClick(parent, view, position, id);
                    break;
            }
        }
    }
}
