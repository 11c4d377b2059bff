/*
 * Prepares a project whose survey layer has never been synced, then checks that the map's sync
 * button leads to a finished sync. Before each test the package zipped from the /shp/sync
 * resources is set on the sync server, the project "forest" is opened with CRS 2180, and the layer
 * drzewa, holding two trees, is added.
 */
package pl.com.norveno.android.libs.mlasextension.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.resource;
import static pl.com.norveno.android.testutil.SurveyLayers.rows;
import static pl.com.norveno.android.testutil.SurveyLayers.zip;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.dialogs.LoginCredentialsDialog;
import pl.com.norveno.android.libs.mlasextension.sync.SyncCredentials;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;
import pl.com.norveno.android.testutil.SurveyLayers;
import standins.StandIns;

/**
 * The map's sync button, shown while the project has survey layers never synced, opens the
 * project sync, which asks for the sign-in first, then downloads the project's surveys from the
 * sync server stand-in and syncs them into the survey layers.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseSyncActivityTest {

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runs each AsyncTask on the thread that starts it, so background steps finish inside the
        // call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandIns.SYNC.setPackage(zip(resource("/shp/sync"), "package.zip"));
        StandIns.startAll();
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        // The layer is added after the project is open, which gives the project a survey layer
        // that has never been synced.
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "Drzewa");
    }

    @Test
    public void syncsTheProjectsSurveysFromTheSyncServer() throws Exception {
        TMapMainActivity main = MapScreen.start(null).get();
        View syncButton = main.findViewById(R.id.map_view_syncProjectButton);
        assertEquals(View.VISIBLE, syncButton.getVisibility());
        syncButton.performClick();
        Intent started = shadowOf(main).getNextStartedActivity();
        // The sync activity receives the sync server's download address as its intent data.
        assertEquals("http://127.0.0.1:8648/download", started.getDataString());
        DatabaseSyncActivity sync = Robolectric.buildActivity(DatabaseSyncActivity.class, started).setup().get();

        sync.findViewById(R.id.database_sync_start).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // With no saved credentials, the first Start only opens the sign-in dialog. The
        // credentials are then saved directly and Start is pressed again, which skips typing into
        // the dialog.
        assertEquals(LoginCredentialsDialog.class, sync.getSupportFragmentManager().findFragmentByTag(LoginCredentialsDialog.TAG).getClass());
        SyncCredentials.save(sync, "demo", "demo");
        sync.findViewById(R.id.database_sync_start).performClick();
        TextView status = sync.findViewById(R.id.database_sync_status);
        // The success string in the status view is the sign that download and sync have both
        // ended.
        Projects.waitFor(() -> status.getText().toString().equals(sync.getString(R.string.import_data_success)));

        // After the sync drzewa holds three rows, ordered by guid, where it held two before.
        assertEquals(List.of("aaaa-1|Dąb szypuł", "bbbb-2|Buk", "cccc-3|Sosna"), rows("SELECT guid, nazwa FROM drzewa ORDER BY guid"));
    }
}
