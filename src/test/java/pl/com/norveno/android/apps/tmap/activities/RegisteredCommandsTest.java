/*
 * Checks three features the app registers. The layer measurement command factory yields a command
 * that broadcasts one start request on the map's local broadcast manager. The settings item with
 * id 27 opens a sign-in dialog whose values are stored for sync. The crash report menu shows a
 * placeholder until an uncaught exception has been recorded, then offers the report for sending
 * and clears it once sent.
 */
package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.commands.CommandFactoryContainer;
import pl.com.norveno.android.libs.commons.util.CrashReporter;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.libs.mlasextension.sync.SyncCredentials;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.settings.SettingsAdapterItem;
import pl.com.norveno.android.testutil.MapScreen;

@RunWith(RobolectricTestRunner.class)
public class RegisteredCommandsTest {

    @Test
    public void theLayerMeasurementCommandStartsASurveyOnTheMap() {
        // Collects the action of each broadcast received, so the count proves exactly one was
        // sent.
        List<String> actions = new ArrayList<>();
        MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        }, new IntentFilter("mapView:startLayerMeasurement"));
        CommandFactoryContainer.getInstance().getFactory(StartLayerMeasurementCommandFacotry.class)
                .createCommand(MapComponent.getInstance()).executeCommand();
        // LocalBroadcastManager.sendBroadcast delivers on the main looper, so idling is needed
        // before counting.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, actions.size());
    }

    @Test
    public void theSyncSignInIsSavedFromTheSettings() {
        TMapSettingsActivity settings = Robolectric.buildActivity(TMapSettingsActivity.class).setup().get();
        ListView list = settings.findViewById(R.id.settings_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every item whose id is 27 is clicked, at its own position and with 27 as the click
            // id.
            if (((SettingsAdapterItem) list.getAdapter().getItem(i)).getId() == 27) {
                list.performItemClick(null, i, 27);
            }
        }
        // Idling lets the credentials dialog show before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.login_credentials_user)).setText("jan");
        ((EditText) dialog.findViewById(R.id.login_credentials_password)).setText("secret");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Reading the values back through SyncCredentials shows that the positive button stored
        // both the typed user and the typed password.
        assertEquals("jan", SyncCredentials.getUser(settings));
        assertEquals("secret", SyncCredentials.getPassword(settings));
    }

    @Test
    public void aCrashIsReportedOnceAndCanBeSent() throws Exception {
        TMapMainActivity main = MapScreen.start(null).get();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_crash_report));
        shadowOf(Looper.getMainLooper()).idle();
        // Before any crash, the report dialog shows the crash_report_none text as its message.
        assertEquals(main.getString(R.string.crash_report_none),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());

        // An exception thrown and not caught on a separate thread reaches the uncaught exception
        // handler without failing the test thread.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom in the field");
        });
        crashing.start();
        // join returns after the thread has died, by which time its uncaught handler has finished
        // recording the report.
        crashing.join();
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_crash_report));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog report = (AlertDialog) ShadowDialog.getLatestDialog();
        // The recorded report includes the exception's message.
        assertTrue(((TextView) report.findViewById(android.R.id.message)).getText().toString().contains("boom in the field"));
        report.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // Sending starts a system chooser for the report.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Once sent, the stored report is cleared, so the same crash is offered only once.
        assertNull(CrashReporter.readReport(main));
    }
}
