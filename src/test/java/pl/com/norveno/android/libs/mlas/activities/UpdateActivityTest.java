package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.MapScreen;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Taps "check now" and runs the update service the tap starts.
     */
    private static UpdateActivity checkNow(String offeredVersion) throws Exception {
        UpdateActivity activity = Robolectric.buildActivity(UpdateActivity.class).setup().get();
        activity.findViewById(R.id.update_layout_check_now).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        // Fails unless the tap started the update service itself and no other.
        assertEquals(AppUpdateService.class.getName(), service.getComponent().getClassName());
        // handleIntent runs the service's work on the test thread; the idle that follows delivers
        // what it posted to the main thread.
        Robolectric.buildIntentService(AppUpdateService.class, service).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private void offer(int versionCode) throws Exception {
        // newFile throws if the file already exists, so offer can be called only once per test.
        File file = folder.newFile("tmap.json");
        // For offer(2) the file holds versionCode 2 and versionName "1.2". The tests expect code 2
        // to count as newer than the running app and code 1 as equal to it.
        Files.write(file.toPath(), ("{\"appCode\":\"TMAP\",\"versionCode\":" + versionCode
                + ",\"versionName\":\"1." + versionCode + "\",\"url\":\"http://127.0.0.1:8643/update/tmap.apk\"}").getBytes());
        StandIns.UPDATE.setVersionFile(file);
        StandIns.startAll();
    }

    @Test
    public void aNewerVersionOnTheServerIsOffered() throws Exception {
        offer(2);
        UpdateActivity activity = checkNow("1.2");
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
        assertNotNull(dialog);
        // Besides the dialog, the newer version is recorded in AppProperties together with a
        // nonzero check time.
        assertTrue(AppProperties.getInstance().getNewVersionAvailable());
        assertTrue(AppProperties.getInstance().getLastTimeStampOfUpdateCheck() > 0);
    }

    /**
     * The main screen checks by itself once the period (a week by default) has passed since the
     * last check, and announces a newer version.
     */
    @Test
    public void theMainScreenChecksAutomaticallyWhenDue() throws Exception {
        offer(2);
        long day = TimeUnit.DAYS.toMillis(1);
        // Six days since the last check is still within the period, so the main screen starts no
        // AppUpdateService.
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis() - 6 * day);
        assertEquals(null, startedCheck(MapScreen.start(null).get()));

        // Eight days is past the default week, so starting the main screen queues the check
        // service.
        AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis() - 8 * day);
        TMapMainActivity main = MapScreen.start(null).get();
        Robolectric.buildIntentService(AppUpdateService.class, startedCheck(main)).handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag(ApplicationUpdateAvailableDialog.TAG));
        assertTrue(AppProperties.getInstance().getNewVersionAvailable());
    }

    private static Intent startedCheck(TMapMainActivity main) {
        // Drains the started-service queue, skipping any other services the main screen started,
        // until the update service turns up, and returns null if it never does. Every entry read
        // is consumed, so a second call sees only what was started later.
        for (Intent started = shadowOf(main).getNextStartedService(); started != null; started = shadowOf(main).getNextStartedService()) {
            if (AppUpdateService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    @Test
    public void theSameVersionIsUpToDate() throws Exception {
        offer(1);
        UpdateActivity activity = checkNow("1.1");
        assertEquals(String.format(activity.getString(R.string.app_update_up_to_date), activity.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
        // An equal version leaves the new-version flag false.
        assertEquals(false, AppProperties.getInstance().getNewVersionAvailable());
    }

    @Test
    public void anUnreachableServerIsAConnectionError() throws Exception {
        // Points the server at a file that was never created, so the check gets no version and
        // must end in the error toast.
        StandIns.UPDATE.setVersionFile(new File(folder.getRoot(), "missing.json"));
        StandIns.startAll();
        UpdateActivity activity = checkNow(null);
        assertEquals(activity.getString(R.string.update_check_error_description), ShadowToast.getTextOfLatestToast());
    }
}
