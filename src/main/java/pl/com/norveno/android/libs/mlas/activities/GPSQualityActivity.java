/*
 * Builds a settings screen of seven GPS alert fields, each backed by a fixed list of preset values
 * and by the "pl.com.norveno.android.gps_quality" preferences file. onCreate creates one
 * PredefinedValuesAdapter per list and attaches it to its input view. It then loads the stored
 * value through one of the set*Value helpers, so the adapter selection and the visible text start
 * out in agreement, and only after that attaches listeners that get the same file name and key.
 * The interval and averaging fields also take typed text through an OnAlertValueTyped watcher,
 * while the other five get only an item-click listener.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.views.DropDownInstantAutoComplete;
import pl.com.norveno.android.libs.commons.views.ValuePickerDropDown;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.utils.GpsAlertValue;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueSelected;
import pl.com.norveno.android.libs.mlas.activities.utils.OnAlertValueTyped;
import pl.com.norveno.android.libs.mlas.activities.utils.PredefinedValuesAdapter;

/**
 * Settings screen for the GPS quality alert thresholds. Every field reads and writes the
 * "pl.com.norveno.android.gps_quality" preferences file, so key names here must match those used
 * by OnAlertValueSelected and OnAlertValueTyped.
 */
public class GPSQualityActivity extends ActivityWithAdjustedActionBar {

    /**
     * The base context is swapped for the one LocaleManager.updateResources returns before the
     * activity is attached, so every string resolved later in onCreate, including the title and
     * the disabled label, comes from that context's resources.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.activity_gps_quality);
        setContentView(R.layout.activity_gps_quality);
        // The up arrow shown here is handled in onOptionsItemSelected, which turns it into a back
        // press.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Label for the first entry of five lists (DGPS age, satellites, PDOP, HRMS, status),
        // paired with NO_VALUE_INT or NO_VALUE_FLOAT. Those are the same values the helpers pass
        // as defaults, so a key that was never saved selects this entry's value.
        String disabledStr = getString(R.string.gps_notice_off_value);

        // No disabled entry here, since this field always has a number: setSimpleIntValue falls
        // back to 1.
        List<GpsAlertValue<Integer>> intervalVal = Arrays.asList(
                new GpsAlertValue<Integer>(1, "1"),
                new GpsAlertValue<Integer>(2, "2"),
                new GpsAlertValue<Integer>(3, "3"),
                new GpsAlertValue<Integer>(5, "5"),
                new GpsAlertValue<Integer>(10, "10"),
                new GpsAlertValue<Integer>(20, "20"),
                new GpsAlertValue<Integer>(30, "30"),
                new GpsAlertValue<Integer>(60, "60")
        );
        final PredefinedValuesAdapter<Integer> intervalAdapter = new PredefinedValuesAdapter<Integer>(this, intervalVal);

        // Presets start at 2, the same lower number later passed to the OnAlertValueTyped watcher
        // for this key.
        List<GpsAlertValue<Integer>> pointsAvgVal = Arrays.asList(
                new GpsAlertValue<Integer>(2, "2"),
                new GpsAlertValue<Integer>(3, "3"),
                new GpsAlertValue<Integer>(4, "4"),
                new GpsAlertValue<Integer>(5, "5"),
                new GpsAlertValue<Integer>(10, "10"),
                new GpsAlertValue<Integer>(15, "15"),
                new GpsAlertValue<Integer>(20, "20"),
                new GpsAlertValue<Integer>(30, "30"),
                new GpsAlertValue<Integer>(50, "50")
        );
        final PredefinedValuesAdapter<Integer> avgPointAdapter = new PredefinedValuesAdapter<Integer>(this, pointsAvgVal);

        // Values are seconds and labels switch to minutes from 60 on; for example 45 * 60 = 2700
        // is paired with "45 min".
        List<GpsAlertValue<Integer>> dgpsAgeVal = Arrays.asList(
                new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, disabledStr),
                new GpsAlertValue<Integer>(1, "1 s"),
                new GpsAlertValue<Integer>(2, "2 s"),
                new GpsAlertValue<Integer>(3, "3 s"),
                new GpsAlertValue<Integer>(4, "4 s"),
                new GpsAlertValue<Integer>(5, "5 s"),
                new GpsAlertValue<Integer>(6, "6 s"),
                new GpsAlertValue<Integer>(7, "7 s"),
                new GpsAlertValue<Integer>(8, "8 s"),
                new GpsAlertValue<Integer>(9, "9 s"),
                new GpsAlertValue<Integer>(10, "10 s"),
                new GpsAlertValue<Integer>(15, "15 s"),
                new GpsAlertValue<Integer>(20, "20 s"),
                new GpsAlertValue<Integer>(25, "25 s"),
                new GpsAlertValue<Integer>(30, "30 s"),
                new GpsAlertValue<Integer>(45, "45 s"),
                new GpsAlertValue<Integer>(60, "1 min"),
                new GpsAlertValue<Integer>(120, "2 min"),
                new GpsAlertValue<Integer>(180, "3 min"),
                new GpsAlertValue<Integer>(240, "4 min"),
                new GpsAlertValue<Integer>(300, "5 min"),
                new GpsAlertValue<Integer>(600, "10 min"),
                new GpsAlertValue<Integer>(900, "15 min"),
                new GpsAlertValue<Integer>(1200, "20 min"),
                new GpsAlertValue<Integer>(1500, "25 min"),
                new GpsAlertValue<Integer>(1800, "30 min"),
                new GpsAlertValue<Integer>(45 * 60, "45 min"),
                new GpsAlertValue<Integer>(60 * 60, "60 min")
        );
        final PredefinedValuesAdapter<Integer> dgpsAgeAdapter = new PredefinedValuesAdapter<Integer>(this, dgpsAgeVal);

        List<GpsAlertValue<Integer>> atLeastSatCount = Arrays.asList(
                new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, disabledStr),
                new GpsAlertValue<Integer>(3, "3"),
                new GpsAlertValue<Integer>(4, "4"),
                new GpsAlertValue<Integer>(5, "5"),
                new GpsAlertValue<Integer>(6, "6"),
                new GpsAlertValue<Integer>(7, "7"),
                new GpsAlertValue<Integer>(8, "8"),
                new GpsAlertValue<Integer>(9, "9"),
                new GpsAlertValue<Integer>(10, "10"),
                new GpsAlertValue<Integer>(12, "12"),
                new GpsAlertValue<Integer>(15, "15")
        );
        final PredefinedValuesAdapter<Integer> atLeastSatsCountAdapter = new PredefinedValuesAdapter<Integer>(this, atLeastSatCount);


        // Labels use a comma as the decimal separator, so 1.5F is paired with "1,5"; only the
        // float value is read and stored.
        List<GpsAlertValue<Float>> maxPdopList = Arrays.asList(
                new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT, disabledStr),
                new GpsAlertValue<Float>(1.5F, "1,5"),
                new GpsAlertValue<Float>(2.0F, "2"),
                new GpsAlertValue<Float>(3.0F, "3"),
                new GpsAlertValue<Float>(4.0F, "4"),
                new GpsAlertValue<Float>(5.0F, "5"),
                new GpsAlertValue<Float>(6.0F, "6"),
                new GpsAlertValue<Float>(7.0F, "7"),
                new GpsAlertValue<Float>(8.0F, "8"),
                new GpsAlertValue<Float>(9.0F, "9"),
                new GpsAlertValue<Float>(10.0F, "10")
        );
        final PredefinedValuesAdapter<Float> maxPdopAdapter = new PredefinedValuesAdapter<Float>(this, maxPdopList);

        // Values are metres while small labels are in centimetres: 0.025F is "2,5 cm", 0.5F is "50
        // cm" and 1.0F is "1 m".
        List<GpsAlertValue<Float>> maxHRMS = Arrays.asList(
                new GpsAlertValue<Float>(GpsQualityProperties.NO_VALUE_FLOAT, disabledStr),
                new GpsAlertValue<Float>(0.025F, "2,5 cm"),
                new GpsAlertValue<Float>(0.03F, "3 cm"),
                new GpsAlertValue<Float>(0.05F, "5 cm"),
                new GpsAlertValue<Float>(0.1F, "10 cm"),
                new GpsAlertValue<Float>(0.15F, "15 cm"),
                new GpsAlertValue<Float>(0.3F, "30 cm"),
                new GpsAlertValue<Float>(0.5F, "50 cm"),
                new GpsAlertValue<Float>(1.0F, "1 m"),
                new GpsAlertValue<Float>(1.5F, "1,5 m"),
                new GpsAlertValue<Float>(2.0F, "2 m"),
                new GpsAlertValue<Float>(3.0F, "3 m"),
                new GpsAlertValue<Float>(5.0F, "5 m"),
                new GpsAlertValue<Float>(10.0F, "10 m")
        );
        final PredefinedValuesAdapter<Float> maxHrmsAdapter = new PredefinedValuesAdapter<Float>(this, maxHRMS);

        // 1 = DGPS, 2 = RTK Float, 3 = RTK Fix
        List<GpsAlertValue<Integer>> minIncorrectStatusVal = Arrays.asList(
                new GpsAlertValue<Integer>(GpsQualityProperties.NO_VALUE_INT, disabledStr),
                new GpsAlertValue<Integer>(1, "DGPS"),
                new GpsAlertValue<Integer>(2, "RTK Float"),
                new GpsAlertValue<Integer>(3, "RTK Fix")
        );
        final PredefinedValuesAdapter<Integer> minIncorrectStatusAdapter = new PredefinedValuesAdapter<Integer>(this,
                minIncorrectStatusVal);

        ValuePickerDropDown inputGpsInterval = findViewById(R.id.input_gps_interval);
        // Focusable in touch mode, so a tap gives this field focus for typing; onResume clears
        // whichever view holds focus when the screen comes back.
        inputGpsInterval.setFocusableInTouchMode(true);
        inputGpsInterval.setAdapter(intervalAdapter);
        // Shows the stored interval, or 1 if never saved, as its plain number, so a stored 7 that
        // has no preset still reads "7". This runs before addTextChangedListener, so this setText
        // does not reach the watcher added below.
        setSimpleIntValue("gpsInterval", 1, inputGpsInterval, intervalAdapter);
        inputGpsInterval.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_quality",
                inputGpsInterval, "gpsInterval"));

        // The watcher gets the same file and key plus 1, 3600 and a wrong-value message resource;
        // the dropdown presets themselves only reach 60.
        inputGpsInterval.addTextChangedListener(new OnAlertValueTyped(inputGpsInterval,
                "pl.com.norveno.android.gps_quality", "gpsInterval", 1, 3600, R.string.gps_notice_label_update_interval_wrong_value));

        ValuePickerDropDown inputGpsAvgPoints = findViewById(R.id.input_gps_points_to_avg);
        inputGpsAvgPoints.setFocusableInTouchMode(true);
        inputGpsAvgPoints.setAdapter(avgPointAdapter);

        // Falls back to 10 when "gpsAvgPoints" is missing; 10 is also one of the presets.
        setSimpleIntValue("gpsAvgPoints", 10, inputGpsAvgPoints, avgPointAdapter);
        inputGpsAvgPoints.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_quality",
                inputGpsAvgPoints, "gpsAvgPoints"));

        // Same pattern as the interval field, here with 2, 3000 and its own wrong-value message.
        inputGpsAvgPoints.addTextChangedListener(new OnAlertValueTyped(inputGpsAvgPoints,
                "pl.com.norveno.android.gps_quality", "gpsAvgPoints", 2, 3000, R.string.gps_notice_label_avg_points_wrong_value));

        DropDownInstantAutoComplete inputGpsStatus = findViewById(R.id.input_gps_status);
        inputGpsStatus.setAdapter(minIncorrectStatusAdapter);
        // The three-argument setIntValue defaults to NO_VALUE_INT, so with no saved status the
        // adapter is set to the disabled entry's value and the field shows the text the adapter
        // gives for it.
        setIntValue("gpsStatusKey", inputGpsStatus, minIncorrectStatusAdapter);
        inputGpsStatus.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_quality",
                inputGpsStatus, "gpsStatusKey"));

        DropDownInstantAutoComplete maxDgpsAge = findViewById(R.id.input_max_dgps_age);
        maxDgpsAge.setAdapter(dgpsAgeAdapter);
        setIntValue("maxDgpsAge", maxDgpsAge, dgpsAgeAdapter);
        maxDgpsAge.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_quality",
                maxDgpsAge, "maxDgpsAge"));

        DropDownInstantAutoComplete maxPDOP = findViewById(R.id.input_pdop);
        maxPDOP.setAdapter(maxPdopAdapter);
        // setFloatValue defaults to NO_VALUE_FLOAT, the value paired with the disabled label in
        // both float lists.
        setFloatValue("maxPdop", maxPDOP, maxPdopAdapter);
        maxPDOP.setOnItemClickListener(new OnAlertValueSelected<Float>("pl.com.norveno.android.gps_quality",
                maxPDOP, "maxPdop"));

        DropDownInstantAutoComplete inputHrms = findViewById(R.id.input_hrms);
        inputHrms.setAdapter(maxHrmsAdapter);
        setFloatValue("maxHrms", inputHrms, maxHrmsAdapter);
        inputHrms.setOnItemClickListener(new OnAlertValueSelected<Float>("pl.com.norveno.android.gps_quality",
                inputHrms, "maxHrms"));

        DropDownInstantAutoComplete minSatellites = findViewById(R.id.input_min_satellites);
        minSatellites.setAdapter(atLeastSatsCountAdapter);
        setIntValue("minSatelliteCount", minSatellites, atLeastSatsCountAdapter);
        minSatellites.setOnItemClickListener(new OnAlertValueSelected<Integer>("pl.com.norveno.android.gps_quality",
                minSatellites, "minSatelliteCount"));

        // The title is looked up inside each group view because all three headers share the id
        // settings_separator_item_title, and a findViewById on the activity would return only the
        // first match.
        View gpsHeader = findViewById(R.id.gps_group);
        ((TextView) gpsHeader.findViewById(R.id.settings_separator_item_title))
                .setText(getString(R.string.gps_notice_header_gps));

        View avgHeader = findViewById(R.id.avg_group);
        ((TextView) avgHeader.findViewById(R.id.settings_separator_item_title))
                .setText(getString(R.string.gps_notice_header_avg));

        View intervalHeader = findViewById(R.id.interval_group);
        ((TextView) intervalHeader.findViewById(R.id.settings_separator_item_title))
                .setText(getString(R.string.gps_notice_header_position));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Nothing may be focused; getCurrentFocus then returns null, hence the check.
        View current = getCurrentFocus();
        if (current != null) {
            current.clearFocus();
        }
    }

    /**
     * The adapter is given the stored int, but the visible text is the raw number rather than an
     * adapter label. getInt throws ClassCastException if the key was stored under another type.
     */
    private void setSimpleIntValue(String prefKey, int defaultValue, TextView actualInput, PredefinedValuesAdapter<Integer> adapter) {
        SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_quality", MODE_PRIVATE);
        int value = prefs.getInt(prefKey, defaultValue);
        adapter.setSelectedValue(value);
        actualInput.setText(String.valueOf(value));
    }


    /**
     * Unlike setSimpleIntValue, the visible text is taken from the adapter for the selected value
     * rather than from the number itself, which lets list labels such as "1 min" or "DGPS" appear
     * instead of raw ints.
     */
    private void setIntValue(String prefKey, int defaultValue, TextView actualInput, PredefinedValuesAdapter<Integer> adapter) {
        SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_quality", MODE_PRIVATE);
        int value = prefs.getInt(prefKey, defaultValue);
        adapter.setSelectedValue(value);
        actualInput.setText(adapter.getDisplayValueForSelectedValue());
    }

    private void setIntValue(String prefKey, TextView actualInput, PredefinedValuesAdapter<Integer> adapter) {
        setIntValue(prefKey, GpsQualityProperties.NO_VALUE_INT, actualInput, adapter);
    }

    /**
     * Float counterpart of setIntValue. getFloat throws ClassCastException if the key was saved as
     * another type, so writers of these keys must store floats.
     */
    private void setFloatValue(String prefKey, TextView actualInput, PredefinedValuesAdapter<Float> adapter) {
        SharedPreferences prefs = getSharedPreferences("pl.com.norveno.android.gps_quality", MODE_PRIVATE);
        float value = prefs.getFloat(prefKey, GpsQualityProperties.NO_VALUE_FLOAT);
        adapter.setSelectedValue(value);
        actualInput.setText(adapter.getDisplayValueForSelectedValue());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int i = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate. It is treated as back and returns
        // true so the event is consumed; other items go to the superclass.
        if (i == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
