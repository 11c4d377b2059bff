/*
 * Drives the GPS quality settings screen as a user would and checks three things: each picked or
 * typed value is written to the screen's private preferences straight away, out-of-range numbers
 * are flagged and not saved, and a newly built screen shows what was saved. pick plays the part of
 * a tap on a drop-down row.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.com.norveno.android.libs.mlas.R;

@RunWith(RobolectricTestRunner.class)
public class GPSQualityActivityTest {

    /**
     * Finds the row whose text equals display and calls the field's item-click listener with that
     * index as both position and id, as a tap would. It throws AssertionError when no row matches,
     * so a renamed option fails here rather than at the preference checks.
     */
    private static void pick(AutoCompleteTextView field, String display) {
        ListAdapter adapter = field.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).toString().equals(display)) {
                // the drop-down's list holds the field's adapter
                ListView list = new ListView(field.getContext());
                list.setAdapter(adapter);
                field.getOnItemClickListener().onItemClick(list, null, i, i);
                return;
            }
        }
        throw new AssertionError(display + " not offered");
    }

    @Test
    public void savesThePickedAndTypedThresholds() {
        GPSQualityActivity activity = Robolectric.buildActivity(GPSQualityActivity.class).setup().get();
        SharedPreferences prefs = activity.getSharedPreferences("pl.com.norveno.android.gps_quality", Context.MODE_PRIVATE);
        AutoCompleteTextView hrms = activity.findViewById(R.id.input_hrms);
        // Before any choice, the accuracy field shows the string resource for the notice being
        // off.
        assertEquals(activity.getString(R.string.gps_notice_off_value), hrms.getText().toString());

        pick(hrms, "5 cm");
        pick((AutoCompleteTextView) activity.findViewById(R.id.input_gps_status), "RTK Fix");
        // Picking "5 cm" stores 0.05 (metres) under maxHrms, and "RTK Fix" stores key 3. The -1
        // defaults make a missing write fail the check.
        assertEquals(0.05f, prefs.getFloat("maxHrms", -1), 1e-6);
        assertEquals(3, prefs.getInt("gpsStatusKey", -1));

        AutoCompleteTextView interval = activity.findViewById(R.id.input_gps_interval);
        assertEquals("1", interval.getText().toString());
        // Setting the text alone saves the value, with no confirm step, and leaves no error.
        interval.setText("45");
        assertEquals(45, prefs.getInt("gpsInterval", -1));
        assertNull(interval.getError());

        // 3601 is refused: the field shows an error and the stored interval stays 45.
        interval.setText("3601");
        assertNotNull(interval.getError());
        assertEquals(45, prefs.getInt("gpsInterval", -1));
        AutoCompleteTextView points = activity.findViewById(R.id.input_gps_points_to_avg);
        points.setText("1");
        assertNotNull(points.getError());
        // A refused "1" writes nothing, so the read returns 10, which is also the default used
        // when the key was never written.
        assertEquals(10, prefs.getInt("gpsAvgPoints", 10));

        // A second activity instance reads the stored values back into its fields.
        GPSQualityActivity again = Robolectric.buildActivity(GPSQualityActivity.class).setup().get();
        assertEquals("5 cm", ((AutoCompleteTextView) again.findViewById(R.id.input_hrms)).getText().toString());
        assertEquals("45", ((AutoCompleteTextView) again.findViewById(R.id.input_gps_interval)).getText().toString());
    }
}
