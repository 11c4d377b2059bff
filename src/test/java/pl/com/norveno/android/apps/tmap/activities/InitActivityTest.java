/*
 * Tests InitActivity as a router that picks the next screen from the incoming intent. With storage
 * mounted, it opens the main screen, passes an mTaks address or a geo: link on to it, or asks for
 * a new project when the stored one has no directory. With storage removed, it shows an error
 * dialog and starts nothing. Most tests only run onCreate and read the first intent the router
 * started.
 */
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.testutil.MapScreen;

@RunWith(RobolectricTestRunner.class)
public class InitActivityTest {

    @Before
    public void mountStorage() {
        // Every test starts with mounted storage; only the storage test switches it off
        // afterwards.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Android goes from onCreate straight to onDestroy when onCreate finishes the activity.
     */
    private static Intent dispatch(Intent intent) {
        // create() alone is enough because the routing happens in onCreate; getNextStartedActivity
        // returns the first intent started, or null if none was.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, intent).create().get();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void theLauncherOpensTheMainScreenOfTheCurrentProject() {
        Intent next = dispatch(new Intent(Intent.ACTION_MAIN));
        assertEquals(TMapMainActivity.class.getName(), next.getComponent().getClassName());
    }

    /**
     * The main screen shows the subarea of an mTaks address, and the place of a geo: link.
     */
    @Test
    public void anMtaksAddressOrAGeoLinkIsShownOnTheMainScreen() throws Exception {
        // Opens the "forest" project in EPSG 2180, so the insert below goes into that project's
        // wydz_pol table.
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        // The ring's corners span x 500000 to 500200 and y 400000 to 400100. This bounding box is
        // the "500000.0;400000.0;500200.0;400100.0" extent expected once the main screen opens on
        // this address.
        AMLDatabase.getInstance().exec("INSERT INTO wydz_pol (adr_les, Geometry) VALUES ('01-02-1-03-4-a-00', "
                + "GeomFromText('MULTIPOLYGON(((500000 400000, 500200 400000, 500200 400100, 500000 400000)))', 2180))", null);
        Intent next = dispatch(new Intent().putExtra("mtaks_address_extra", "01-02-1-03-4-a-00"));
        assertEquals(TMapMainActivity.class.getName(), next.getComponent().getClassName());
        // The extent can only be read after the main screen has been started from the forwarded
        // intent.
        MapScreen.start(next);
        assertEquals("500000.0;400000.0;500200.0;400100.0", MapComponent.getInstance().getVisibleExtent().serialize());

        // A geo: link arrives as the data of an ACTION_VIEW intent, not as an extra.
        next = dispatch(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:51.457574455,19.0")));
        // The router forwards the whole Uri text unchanged in the fing_geolocation extra.
        assertEquals("geo:51.457574455,19.0", next.getStringExtra("fing_geolocation"));
        MapScreen.start(next);
        MapExtent shown = MapComponent.getInstance().getVisibleExtent();
        // Only the lower-left corner of the shown extent is checked, each within 0.01.
        assertEquals(499500, shown.minX, 0.01);
        assertEquals(398500, shown.minY, 0.01);
    }

    @Test
    public void withoutAProjectANewOneIsAskedFor() {
        // Points the current project at a name that has no directory under the projects path.
        AppProperties.getInstance().setCurrentProject("gone", 4326);
        Intent next = dispatch(new Intent(Intent.ACTION_MAIN));
        assertEquals(NewProjectActivity.class.getName(), next.getComponent().getClassName());
        // The missing project must not be created just by routing away from it.
        assertEquals(false, new File(AppProperties.getInstance().getProjectsPath(), "gone").exists());
    }

    @Test
    public void withoutStorageAnErrorIsShownAndNothingOpens() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        // setup() runs the full lifecycle up to resume, which the error dialog needs in order to
        // show.
        InitActivity activity = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.no_external_memory_dialog_title), shadowOf(dialog).getTitle().toString());

        // An mTaks address is refused in the same way: nothing is started without storage.
        activity = Robolectric.buildActivity(InitActivity.class, new Intent().putExtra("mtaks_address_extra", "01-02-1-03-4-a-00")).setup().get();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
