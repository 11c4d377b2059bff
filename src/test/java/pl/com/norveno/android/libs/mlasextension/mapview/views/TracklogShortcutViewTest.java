/*
 * Drives the main map's track log button through a whole recording. It covers the permission
 * dialog, the start of TrackLogService, one simulated GPS fix written to the project's track
 * database, and the stop. Robolectric only records the services the app starts, so the test builds
 * and starts the service itself from the recorded intent. It also sets the ActivityManager's
 * running-services list so the button sees the service as running.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;

import java.io.File;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.services.TrackLogService;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class TracklogShortcutViewTest {

    /**
     * The map's track log button starts the service, which writes the GPS fixes to the project's
     * track log; a second tap while it runs stops it.
     */
    @Test
    public void recordsTheTrackBetweenTwoTaps() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MapProjectManager.openProject("tracks", 2180, app, MapProjectManager.NO_LISTENER);
        // With the shortcut setting on, the button below is expected to be visible.
        TrackLogSettingPersister.setTracklogShortcutEnabled(app, true);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider, which is the provider the simulated fix below comes from.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        TMapMainActivity main = MapScreen.start(null).get();
        TracklogShortcutView button = main.findViewById(R.id.map_view_tracklog_shortcut);
        assertEquals(View.VISIBLE, button.getVisibility());
        // without the location permission the button explains, then asks for the foreground one
        button.performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // At this stage only the foreground location permission is asked for.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, shadowOf(main).getLastRequestedPermission().requestedPermissions);
        // With both location permissions granted, the same tap no longer asks and starts the
        // service instead.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        button.performClick();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(TrackLogService.class.getName(), start.getComponent().getClassName());

        // startCommand(0, 1) passes no flags and start id 1, as the system would for the first
        // start.
        ServiceController<TrackLogService> service = Robolectric.buildService(TrackLogService.class, start).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.2297);
        fix.setLongitude(21.0122);
        fix.setTime(1000L);
        // The shadow LocationManager hands the fix to the registered listeners, and the idle runs
        // their callbacks.
        shadowOf(locationManager).simulateLocation(fix);
        ShadowLooper.idleMainLooper();

        // Opens the track database in the project's directory read-only. The try block closes both
        // the cursor and the database.
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(new File(Projects.dir("tracks"), TrackLogService.TRACKLOG_DB_NAME).getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor points = db.rawQuery("SELECT latitude, longitude, time FROM track_points", null)) {
            // One fix gives one row, with latitude and longitude stored unchanged to within 1e-9.
            assertEquals(1, points.getCount());
            points.moveToFirst();
            assertEquals(52.2297, points.getDouble(0), 1e-9);
            assertEquals(21.0122, points.getDouble(1), 1e-9);
        }

        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, TrackLogService.class);
        // Lists the service as running in the ActivityManager shadow. After updateState the button
        // must show as selected, so the next tap stops the service rather than starting another.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));
        button.updateState();
        assertTrue(button.isSelected());
        button.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(TrackLogService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        // Destroys the service instance the test built.
        service.destroy();
    }
}
