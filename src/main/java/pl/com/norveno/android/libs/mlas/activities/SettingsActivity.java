/*
 * Builds the settings list once, in onCreate, in a fixed order: the data and measurement hooks, an
 * app separator, then the update item and the login item from their registered factories, the
 * language item and the user manual. The hooks are empty here and subclasses fill them. One click
 * listener, created lazily, switches on the clicked item's id; ids it does not know go to
 * onOtherItemClick. The switch dialogs write each toggle to SharedPreferences at once, and a new
 * language finishes the screen with LANGUAGE_CHANGED_RESULT.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.gps.service.GpsComponent;
import pl.com.norveno.android.libs.gps.service.GpsComponentFactory;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.settings.SettingsAdapter;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.settings.SettingsLoginCredentialsItemFactory;
import pl.com.norveno.android.settings.SettingsUpdateItemFactory;

/**
 * The settings list: sections the app fills through its hooks, the update item of the registered
 * factory, the language and the user manual. Each item id opens its own setting.
 */
public class SettingsActivity extends ActivityWithAdjustedActionBar {
    /**
     * The result of the settings screen after the language changed.
     */
    public static final int LANGUAGE_CHANGED_RESULT = 100;
    /**
     * The ids the click listener switches on; an item is dispatched only if it was added with the
     * same id, here or in a subclass hook.
     */
    public static final int ID_LOCALIZATION = 1;
    public static final int ID_LANGUAGE = 4;
    public static final int ID_PERSISTENT_ATTRIBUTES = 21;
    public static final int ID_UPDATE = 23;
    public static final int ID_SAT_MONITOR = 25;
    public static final int ID_USER_MANUAL = 26;
    public static final int ID_LOGIN_CREDENTIALS = 27;
    /**
     * The preferences file that holds the rangefinder switch.
     */
    public static final String RANGEFINDER_PREFS = "pl.com.norveno.android.rangefinder";
    public static final String RANGEFINDER_ENABLED_KEY = "rangefinderEnabled";
    /**
     * The alert keys live in the GPS quality preferences file, not in the rangefinder one.
     */
    public static final String ALERT_SOUND_KEY = "alertSound";
    public static final String ALERT_VIBRATION_KEY = "alertVibration";

    /**
     * A LinkedHashMap keeps insertion order, so the dialog lists English then Polski, and the
     * index "which" picks the same entry from the keys and from the values.
     */
    private static final Map<String, String> LANGUAGES = new LinkedHashMap<>();

    static {
        LANGUAGES.put("en", "English");
        LANGUAGES.put("pl", "Polski");
    }

    protected SettingsAdapter sAdapter;
    protected AdapterView.OnItemClickListener settingsClickListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        sAdapter = new SettingsAdapter(this);
        prepareDataOptions();
        prepareMeasurementSection();
        // Id -1 matches no case in the click switch, so a click on the separator reaches
        // onOtherItemClick.
        sAdapter.addItem(new SettingsAdapterItem(-1, SettingsAdapterItem.TYPE_SEPARATOR, null, getString(R.string.settings_items_separator_app), null, null));
        // The factory may return null, and then no update item is shown.
        SettingsAdapterItem update = SettingsUpdateItemFactory.getInstance().create(this);
        if (update != null) {
            sAdapter.addItem(update);
        }
        // The same holds for the login item: a null result leaves it out.
        SettingsAdapterItem login = SettingsLoginCredentialsItemFactory.getInstance().create(this);
        if (login != null) {
            sAdapter.addItem(login);
        }
        prepareLanguageOptions();
        sAdapter.addItem(new SettingsAdapterItem(ID_USER_MANUAL, SettingsAdapterItem.TYPE_ITEM, R.drawable.ic_user_manual,
                getString(R.string.settings_item_user_manual), prepareHelpDescription(), null));
        ListView list = findViewById(R.id.settings_list);
        list.setAdapter(sAdapter);
        list.setOnItemClickListener(getSettingsClickListener());
    }

    /**
     * Hook for subclasses to add items at the top, before the app separator; empty here.
     */
    protected void prepareDataOptions() {
    }

    /**
     * Hook for subclasses to add the measurement items after the data items; empty here.
     */
    protected void prepareMeasurementSection() {
    }

    protected void prepareLanguageOptions() {
        sAdapter.addItem(new SettingsAdapterItem(ID_LANGUAGE, SettingsAdapterItem.TYPE_ITEM, getLanguageFlag(),
                getString(R.string.language), getString(R.string.set_language), null));
    }

    protected String prepareHelpDescription() {
        return getString(R.string.settings_item_desc_user_manual);
    }

    /**
     * Created on first use and reused afterwards, so every call returns the same listener.
     */
    protected AdapterView.OnItemClickListener getSettingsClickListener() {
        if (settingsClickListener == null) {
            settingsClickListener = new SettingsClickListener();
        }
        return settingsClickListener;
    }

    /**
     * Language codes and their names in the language itself.
     */
    public Map<String, String> getLanguageList() {
        return LANGUAGES;
    }

    public Collection<String> getLanguageListValues() {
        return LANGUAGES.values();
    }

    /**
     * The name of the language in use, as getLanguageList gives it.
     */
    public String getLanguage() {
        // Returns null if the stored code is not a key of the map.
        return LANGUAGES.get(AppProperties.getInstance().getLanguage());
    }

    public Integer getLanguageFlag() {
        // Any code other than "pl", null included, gets the English flag.
        return "pl".equals(AppProperties.getInstance().getLanguage()) ? R.drawable.flag_pl : R.drawable.flag_en;
    }

    /**
     * A new language applies from the next screen on: the result 100 tells the main screen to
     * rebuild itself.
     */
    protected void languageSettings() {
        // Built from the same LinkedHashMap as the shown names, so codes[which] is the code of the
        // name that was clicked.
        final String[] codes = LANGUAGES.keySet().toArray(new String[0]);
        new AlertDialog.Builder(this)
                .setTitle(R.string.language)
                .setItems(LANGUAGES.values().toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Picking the language already in use only closes the dialog: no result is
                        // set and the screen stays open.
                        if (!codes[which].equals(AppProperties.getInstance().getLanguage())) {
                            AppProperties.getInstance().setLanguage(codes[which]);
                            // Finishing right away hands the result to the caller.
                            setResult(LANGUAGE_CHANGED_RESULT);
                            finish();
                        }
                    }
                })
                .setNeutralButton(R.string.close, null)
                .show();
    }

    public synchronized void userManual() {
        startActivity(new Intent(this, TaxusBrowser.class));
    }

    /**
     * GPS settings: the configuration of the advanced receiver when one is registered.
     */
    protected void showLocalizationConfig() {
        // With no advanced GPS component registered, the plain GPS quality screen opens instead.
        List<GpsComponent> components = GpsComponentFactory.getInstance().getGpsComponents();
        if (components.isEmpty()) {
            showGpsQualityConfig();
        } else {
            // Only the first registered component's configuration fragment is passed on.
            startActivity(new Intent(this, GpsConfigActivity.class)
                    .putExtra(GpsConfigActivity.FRAGMENT_CLASS_KEY, components.get(0).getConfigFragmentClassName()));
        }
    }

    public void showGpsQualityConfig() {
        startActivity(new Intent(this, GPSQualityActivity.class));
    }

    public void showNotificationsConfig() {
        // Two switches, sound and vibration, kept in the GPS quality preferences.
        showSwitches(R.string.settings_item_notifications, getSharedPreferences(GpsQualityProperties.PREFS_NAME, MODE_PRIVATE),
                new String[]{ALERT_SOUND_KEY, ALERT_VIBRATION_KEY},
                new int[]{R.string.settings_notifications_sound, R.string.settings_notifications_vibration});
    }

    public void showRangefinderDialog() {
        showSwitches(R.string.layerMeasurementTool_settings_rangefinder, getSharedPreferences(RANGEFINDER_PREFS, MODE_PRIVATE),
                new String[]{RANGEFINDER_ENABLED_KEY}, new int[]{R.string.settings_rangefinder_enabled});
    }

    public void showTrackLogConfig() {
        // setMultiChoiceItems needs an array; it holds the one stored value, and each toggle is
        // saved through the persister.
        final boolean[] checked = {TrackLogSettingPersister.isTracklogShortcutEnabled(this)};
        new AlertDialog.Builder(this)
                .setTitle(R.string.layerMeasurementTool_settings_tracklog)
                .setMultiChoiceItems(new String[]{getString(R.string.settings_tracklog_shortcut)}, checked,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                TrackLogSettingPersister.setTracklogShortcutEnabled(SettingsActivity.this, isChecked);
                            }
                        })
                .setNeutralButton(R.string.close, null)
                .show();
    }

    /**
     * keys and labels are parallel, with labels[i] naming keys[i]; a key not yet stored starts
     * unchecked.
     */
    private void showSwitches(int title, final SharedPreferences prefs, final String[] keys, int[] labels) {
        String[] items = new String[keys.length];
        boolean[] checked = new boolean[keys.length];
        for (int i = 0; i < keys.length; i++) {
            items[i] = getString(labels[i]);
            checked[i] = prefs.getBoolean(keys[i], false);
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMultiChoiceItems(items, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Each toggle is saved at once with apply(), so closing the dialog needs
                        // no save step.
                        prefs.edit().putBoolean(keys[which], isChecked).apply();
                    }
                })
                .setNeutralButton(R.string.close, null)
                .show();
    }

    /**
     * Opens the setting of the item clicked, by its id.
     */
    protected class SettingsClickListener implements AdapterView.OnItemClickListener {

        protected SettingsClickListener() {
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is looked up by the clicked row's position in the adapter.
            SettingsAdapterItem item = sAdapter.get(position);
            switch (item.getId()) {
                case ID_LOCALIZATION:
                    showLocalizationConfig();
                    break;
                case ID_LANGUAGE:
                    languageSettings();
                    break;
                case ID_PERSISTENT_ATTRIBUTES:
                    // Flips the stored flag, shows the new state as a check mark, and redraws the
                    // list so the mark appears.
                    boolean persistent = !AppProperties.getInstance().getPersistentAttributes();
                    AppProperties.getInstance().setPersistentAttributes(persistent);
                    item.setChecked(persistent);
                    sAdapter.notifyDataSetChanged();
                    break;
                case ID_UPDATE:
                    // The command comes from the factory registered for this class and is run with
                    // this screen as its context.
                    CommandFactoryContainer.getInstance().getFactory(StartUpdateActivityCommandFactory.class)
                            .createCommand(SettingsActivity.this).executeCommand();
                    break;
                case ID_LOGIN_CREDENTIALS:
                    CommandFactoryContainer.getInstance().getFactory(ShowLoginCredentialsDialogCommandFactory.class)
                            .createCommand(SettingsActivity.this).executeCommand();
                    break;
                case ID_SAT_MONITOR:
                    startActivity(new Intent(SettingsActivity.this, SatMonitorConfigActivity.class));
                    break;
                case ID_USER_MANUAL:
                    userManual();
                    break;
                default:
                    // Reached by the separator (-1) and by any id a subclass adds that is not
                    // listed above.
                    onOtherItemClick(item);
                    break;
            }
        }
    }

    /**
     * Items of the extensions.
     */
    protected void onOtherItemClick(SettingsAdapterItem item) {
    }

    /**
     * Shows the language names with the one in use first checked by the list.
     */
    public static class LanguageArrayAdapter extends ArrayAdapter<String> {

        public LanguageArrayAdapter(Context context, List<String> languages) {
            super(context, android.R.layout.simple_list_item_single_choice, languages);
        }
    }
}
