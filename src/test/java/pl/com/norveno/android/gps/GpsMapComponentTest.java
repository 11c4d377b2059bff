/*
 * Robolectric tests that drive the map's GPS component from the main screen's menu and feed it
 * positions through the shadowed LocationManager. simulateFix pushes a location and the tests idle
 * the main looper before reading results. They check four things: the position shown on the info
 * panel and the satellite status screen, the datum shift applied to stored positions, quality
 * notices from thresholds in shared preferences, and the RTK result from an NMEA sentence sent
 * with a correction type set. The GPS component is reached through the MapComponent singleton, so
 * tests that turn updates on also turn them off.
 */
package pl.com.norveno.android.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.locationtech.proj4j.CRSFactory;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.gps.commons.GpsProperties;
import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.activities.GpsSatelliteStatusActivity;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;
import pl.com.norveno.android.libs.ui.GpsConfigFragment;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class GpsMapComponentTest {
    private TMapMainActivity main;
    private LocationManager locationManager;

    @Before
    public void setUp() throws Exception {
        // Fine and background location are granted before the screen starts, so the GPS menu item
        // can turn localization on without a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        main = MapScreen.start(null).get();
        // simulateFix hands its locations to the shadow of this manager, which is taken from the
        // application context.
        locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * The location stand-in gives a fix at 52.23° N, 21.01° E, 100 m high, with this accuracy.
     */
    private void simulateFix(float accuracy) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(52.23);
        location.setLongitude(21.01);
        location.setAltitude(100);
        location.setAccuracy(accuracy);
        // Setting both wall-clock time and elapsed-realtime nanos gives the location a current
        // timestamp on both clocks.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(location);
    }

    @Test
    public void theStatusScreenShowsTheDevicesPosition() {
        // The same menu item toggles localization: this press turns it on, and the press at the
        // end of the test turns it off.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_gps));
        assertTrue(MapComponent.getInstance().getGpsComponent().isLocalizationEnabled());
        simulateFix(3.5f);
        // Advancing the main looper by two seconds runs the delayed UI updates that write the new
        // position into the panels.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        View panels = main.findViewById(R.id.map_info_panel);
        // Measuring at exactly 600 px wide and at most 800 px high, then laying out, gives the
        // panel's views real bounds before the touch events below.
        panels.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        panels.layout(0, 0, 600, 800);
        // An accuracy of 3.5 is shown as the horizontal RMS with three decimals: 3.5 becomes
        // "3.500 m".
        assertEquals("H RMS: 3.500 m", ((TextView) main.findViewById(R.id.list_item_info_gps_fix_hrms)).getText().toString());
        // the panels' list takes a touch down on its empty space, so a drag that starts there reaches it
        View list = ((ViewGroup) panels).getChildAt(1);
        // The down event at (10, 10) must return true, meaning the list claims the gesture.
        assertTrue(list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0)));
        // Cancelling ends the gesture so no touch stays open on the list.
        list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_CANCEL, 10, 10, 0));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_gps_status));
        // Robolectric records started activities without running them, so the status screen is
        // built by hand from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ActivityController<GpsSatelliteStatusActivity> status = Robolectric.buildActivity(GpsSatelliteStatusActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        String text = ((TextView) status.get().findViewById(pl.com.norveno.android.libs.mlas.R.id.gps_status_text)).getText().toString();
        // Coordinates are printed with seven decimals, so 52.23 appears as "52.2300000".
        assertTrue(text, text.contains("52.2300000") && text.contains("21.0100000") && text.contains("HRMS: 3.500 m"));
        // the screen turns, and the next fix reaches the page shown
        status.recreate();
        // A different accuracy, 4.5 rather than 3.5, shows that the text below comes from the
        // recreated activity and not from the one before the turn.
        simulateFix(4.5f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        text = ((TextView) status.get().findViewById(pl.com.norveno.android.libs.mlas.R.id.gps_status_text)).getText().toString();
        assertTrue(text, text.contains("HRMS: 4.500 m"));

        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_gps));
        assertEquals(false, MapComponent.getInstance().getGpsComponent().isLocalizationEnabled());
    }

    /**
     * A datum chosen for the GPS (Pulkovo 1942(58)) moves each position to the project's ETRS89 as
     * proj4j moves it between EPSG:4179 and EPSG:4258; with none chosen the position stays.
     */
    @Test
    public void aChosenDatumShiftsThePositionsToTheProjects() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_gps));
        simulateFix(1);
        // idle() runs the tasks already queued without moving the clock forward.
        shadowOf(Looper.getMainLooper()).idle();
        GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
        // With no datum set, the stored latitude equals the simulated one to within 1e-12.
        assertEquals(52.23, gps.getLastGpsPacketData().latitude, 1e-12);

        GpsProperties.getInstance().putPreference("gpsDatumEpsg", 6179);
        CRSFactory systems = new CRSFactory();
        // ProjCoordinate takes x as longitude and y as latitude, so the expected latitude is read
        // from y and the longitude from x.
        ProjCoordinate expected = new CoordinateTransformFactory().createTransform(systems.createFromName("EPSG:4179"),
                systems.createFromName("EPSG:4258")).transform(new ProjCoordinate(21.01, 52.23, 100), new ProjCoordinate());
        // No new fix is sent after the preference is set, so the shift has to show in the packet
        // the component already holds.
        GpsPacketData shifted = gps.getLastGpsPacketData();
        assertEquals(expected.y, shifted.latitude, 1e-8);
        assertEquals(expected.x, shifted.longitude, 1e-8);
        // Requiring a longitude change above 1e-4 degrees keeps the test from passing when the
        // transform leaves the point unchanged.
        assertTrue(Math.abs(shifted.longitude - 21.01) > 1e-4);
    }

    /**
     * A fix within the GPS quality thresholds gives no notice; one whose error is above the set
     * maximum gives it, with the vibration that the settings' Notifications item stores.
     */
    @Test
    public void aFixBeyondAQualityThresholdIsNoticed() {
        // commit() writes the 2 m horizontal RMS limit and the vibration flag synchronously,
        // before GPS starts reading them.
        main.getSharedPreferences(GpsQualityProperties.PREFS_NAME, Context.MODE_PRIVATE).edit().putFloat("maxHrms", 2f)
                .putBoolean(SettingsActivity.ALERT_VIBRATION_KEY, true).commit();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_gps));
        Vibrator vibrator = (Vibrator) RuntimeEnvironment.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
        // 1.5 m is under the 2 m limit and 3 m is over it. Only the second fix should produce a
        // notice.
        for (float accuracy : new float[]{1.5f, 3f}) {
            simulateFix(accuracy);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // showedToast searches every toast shown so far. After the 3 m fix it is true, and
            // after the 1.5 m fix it must still be false.
            assertEquals(accuracy > 2, ShadowToast.showedToast(main.getString(R.string.gps_quality_notice, main.getString(R.string.gps_notice_label_hrms))));
            assertEquals(accuracy > 2, shadowOf(vibrator).getMilliseconds() > 0);
        }
        // Stops the updates that the menu press started, on the singleton component.
        MapComponent.getInstance().getGpsComponent().stopUpdatingGps();
    }

    @Test
    public void withACorrectionTheRtkReceiverGivesAnRtkFix() throws Exception {
        // The correction type is set before updates start, and with it the component reports
        // advanced GPS mode.
        GpsProperties.getInstance().putPreference(GpsConfigFragment.CORRECTION_TYPE_KEY, 1);
        GpsMapComponent gps = MapComponent.getInstance().getGpsComponent();
        gps.startUpdatingGps();
        assertTrue(gps.isAdvancedGps());
        try {
            // The GGA sentence carries fix quality 1, 8 satellites, HDOP 1.1, altitude 110.5 m and
            // geoid separation 33.0 m, with the checksum appended by NmeaHelper.
            String gga = NmeaHelper.withChecksum("GPGGA,101500.00," + NmeaHelper.coordDoubleToNmea(52.23, true) + ","
                    + NmeaHelper.coordDoubleToNmea(21.01, false) + ",1,08,1.1,110.5,M,33.0,M,,");
            Projects.waitFor(() -> {
                // Sending from inside the condition repeats the sentence on each check until the
                // component reports quality 4, the GGA value for an RTK fix, even though the
                // sentence itself says 1.
                shadowOf(locationManager).simulateNmeaMessage(gga, System.currentTimeMillis());
                return gps.getLastGpsPacketData().fixQuality == 4;
            });
            GpsPacketData data = gps.getLastGpsPacketData();
            assertEquals(52.23, data.latitude, 1e-6);
            assertEquals(21.01, data.longitude, 1e-6);
            // The RTK result carries a horizontal RMS of 0.012 m, not a value taken from the
            // sentence.
            assertEquals(0.012, data.hrms, 1e-6);
        } finally {
            // Stopping in finally turns updates off even when an assertion above fails.
            gps.stopUpdatingGps();
        }
    }
}
