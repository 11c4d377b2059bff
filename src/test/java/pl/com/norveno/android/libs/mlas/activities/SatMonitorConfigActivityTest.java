package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.testutil.Projects;
import standins.SatMonitorServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SatMonitorConfigActivityTest {

    private static SatMonitorConfigActivity signIn(String password) throws Exception {
        // The servers are started before the screen is built, so the login request sent by the tap
        // gets an answer.
        StandIns.startAll();
        SatMonitorConfigActivity activity = Robolectric.buildActivity(SatMonitorConfigActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.sat_monitor_base_url)).setText("http://127.0.0.1");
        ((EditText) activity.findViewById(R.id.sat_monitor_port)).setText(String.valueOf(SatMonitorServer.PORT));
        ((EditText) activity.findViewById(R.id.sat_monitor_username)).setText("demo");
        ((EditText) activity.findViewById(R.id.sat_monitor_password)).setText(password);
        activity.findViewById(R.id.sat_monitor_login).performClick();
        // The answer comes later than the click, so this polls with Projects.waitFor until an
        // AlertDialog is actually showing, instead of reading the latest dialog at once.
        Projects.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return activity;
    }

    private static String message() {
        // Reads the standard message view of whichever dialog Robolectric saw last.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void signsInWithTheServersUserAndSignsOut() throws Exception {
        SatMonitorConfigActivity activity = signIn("demo");
        assertEquals(activity.getString(R.string.you_logged_in), message());
        // A successful sign-in persists both the logged-in flag and the base URL that was typed.
        assertTrue(SatMonitorPersister.isUserLoggedIn(activity));
        assertEquals("http://127.0.0.1", SatMonitorPersister.getBaseUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sat_monitor_logout).getVisibility());

        // Signing out clears the flag and brings the login button back.
        activity.findViewById(R.id.sat_monitor_logout).performClick();
        assertFalse(SatMonitorPersister.isUserLoggedIn(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.sat_monitor_login).getVisibility());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        SatMonitorConfigActivity activity = signIn("guess");
        assertEquals(activity.getString(R.string.wrong_username_or_password), message());
        // A refused password leaves no logged-in state behind.
        assertFalse(SatMonitorPersister.isUserLoggedIn(activity));
    }
}
