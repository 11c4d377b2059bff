package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Before
    public void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Android goes from onCreate straight to onDestroy when onCreate finishes the activity.
     */
    private static Intent dispatch(Intent intent) {
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, intent).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theLauncherOpensTheMainScreenOfTheCurrentProject() {
        Intent next = dispatch(new Intent(Intent.ACTION_MAIN));
        assertEquals(TMapMainActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void anMtaksAddressOrAGeoLinkIsHandedToTheMainScreen() {
        Intent next = dispatch(new Intent().putExtra("mtaks_address_extra", "01-02-1-03-4-a-00"));
        assertEquals(TMapMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("01-02-1-03-4-a-00", next.getStringExtra("mtaks_address_extra"));

        next = dispatch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:52.23,21.01")));
        assertEquals(TMapMainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("geo:52.23,21.01", next.getStringExtra("fing_geolocation"));
    }

    @Test
    public void withoutAProjectANewOneIsAskedFor() {
        AppProperties.getInstance().setCurrentProject("gone", 4326);
        Intent next = dispatch(new Intent(Intent.ACTION_MAIN));
        assertEquals(NewProjectActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(false, new File(AppProperties.getInstance().getProjectsPath(), "gone").exists());
    }

    @Test
    public void withoutStorageAnErrorIsShownAndNothingOpens() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_external_memory_dialog_title), shadowOf(dialog).getTitle().toString());
    }
}
