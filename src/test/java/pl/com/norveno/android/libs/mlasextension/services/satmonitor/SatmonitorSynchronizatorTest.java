/*
 * Exercises SatMonitor synchronisation against a local SatMonitor server started before each test.
 * The project has the survey layer drzewa and the server's address, port and credentials stored.
 * One test goes through the main menu to the sync filter dialog and holds back its background
 * loads to check the dialog while they are pending. The other builds the sync screen's input
 * bundle by hand, checks the server's stored files, the local layers and the stored sync dates
 * after the run, and then passes the screen's result back to the main screen.
 */
package pl.com.norveno.android.libs.mlasextension.services.satmonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.resource;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.activities.SatMonitorConfigActivity;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.SatmonitorSyncActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.SatmonitorSyncFilterFragment;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.AttributeDTO;
import pl.com.norveno.android.libs.mlasextension.dialogs.dto.LayerDTO;
import pl.com.norveno.android.settings.SatMonitorPersister;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;
import pl.com.norveno.android.testutil.SurveyLayers;
import standins.SatMonitorServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SatmonitorSynchronizatorTest {

    /**
     * The project "forest" with its survey layer "drzewa", signed in to the SatMonitor stand-in.
     */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs inline unless a test swaps the executor, as the filter test does.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Grants the storage permissions before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Starts the local servers, including the SatMonitor one that the stored address and port
        // point to.
        StandIns.startAll();
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "drzewa");
        SatMonitorPersister.setBaseUrl(RuntimeEnvironment.getApplication(), "http://127.0.0.1");
        SatMonitorPersister.setPort(RuntimeEnvironment.getApplication(), String.valueOf(SatMonitorServer.PORT));
        SatMonitorPersister.setUsernameAndPassword(RuntimeEnvironment.getApplication(), "demo", "demo");
    }

    /**
     * Main menu, SatMonitor sync: with no server address it asks for the sign-in; with one, the
     * server's licence check refuses, and the filter says so.
     */
    @Test
    public void theFilterShowsTheServersLicenceRefusal() throws Exception {
        ActivityController<TMapMainActivity> screen = MapScreen.start(null);
        TMapMainActivity main = screen.get();
        // With the base URL emptied, the menu item opens the SatMonitor settings screen instead of
        // the sync.
        SatMonitorPersister.setBaseUrl(main, "");
        main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_sat_monitor_sync));
        assertEquals(SatMonitorConfigActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        SatMonitorPersister.setBaseUrl(main, "http://127.0.0.1");
        List<Runnable> loads = new ArrayList<>();
        // From here on, AsyncTask runs are collected into loads rather than run, so the layer
        // loads wait until the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_sat_monitor_sync));
        shadowOf(Looper.getMainLooper()).idle();
        // The filter dialog is found by its TAG, and its positive button is checked while the
        // loads are still held back.
        DialogFragment filter = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SatmonitorSyncFilterFragment.TAG);
        // while the layers load, the sync can't be started
        assertFalse(((android.support.v7.app.AlertDialog) filter.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        // Runs the held-back loads on this thread, after which the server's licence refusal
        // reaches the dialog.
        loads.forEach(Runnable::run);
        TextView error = filter.getDialog().findViewById(R.id.connection_error);
        // Polls until the error view has text, because the refusal arrives asynchronously from the
        // server.
        Projects.waitFor(() -> error.getText().length() > 0);
        assertEquals(main.getString(R.string.no_licence), error.getText().toString());

        // a date picker open when the screen turns closes
        filter.getDialog().findViewById(R.id.dateToButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Recreating the activity as on a screen turn, with the to-date picker open, must leave no
        // fragment tagged DatePicker.
        screen.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().getSupportFragmentManager().findFragmentByTag("DatePicker"));
    }

    /**
     * Builds a layer entry with both name and file set to the given name, access code O and an
     * empty attribute list.
     */
    private static LayerDTO layer(String file) {
        LayerDTO layer = new LayerDTO();
        layer.layerName = file;
        layer.layerFile = file;
        layer.accessCd = "O";
        layer.attribute = new ArrayList<AttributeDTO>();
        return layer;
    }

    /**
     * Copies the given layers into an ArrayList. With no arguments it returns an empty list.
     */
    private static ArrayList<LayerDTO> list(LayerDTO... layers) {
        return new ArrayList<>(List.of(layers));
    }

    /**
     * A sync run as the filter starts it: the server deletes "stare", takes the local "drzewa",
     * gives back "drzewa" (synced into the layer) and "nowe" (a new layer), the dates of the
     * layers are kept, and the main screen shows the result.
     */
    @Test
    public void aSyncRunDeletesSendsDownloadsAndImports() throws Exception {
        // The server's nowe layer is made of copies of the drzewa sync files renamed to nowe,
        // while stare gets only the XML file.
        File seed = Files.createTempDirectory("seed").toFile();
        for (String extension : new String[]{".shp", ".shx", ".dbf", ".xml", ".csv"}) {
            Files.copy(resource("/shp/sync/drzewa" + extension).toPath(), new File(seed, "nowe" + extension).toPath());
        }
        StandIns.SATMONITOR.storeLayer("nowe", seed.listFiles());
        StandIns.SATMONITOR.storeLayer("stare", new File(seed, "nowe.xml"));

        TMapMainActivity main = MapScreen.start(null).get();
        Bundle bundle = new Bundle();
        bundle.putSerializable("layers_to_sync", list(layer("drzewa")));
        bundle.putSerializable("layers_to_create_in_mlas", list(layer("nowe")));
        bundle.putSerializable("layers_to_create_in_satmonitor", list());
        bundle.putSerializable("layers_to_delete", list(layer("stare")));
        Intent start = new Intent(main, SatmonitorSyncActivity.class).putExtra("BUNDLE", bundle);
        // The sync screen is started for result from the main screen, so the result delivered
        // below matches this request. The sync screen itself is built separately from the same
        // intent.
        main.startActivityForResult(start, SatmonitorSynchronizator.SYNC_REQUEST_CODE);
        SatmonitorSyncActivity sync = Robolectric.buildActivity(SatmonitorSyncActivity.class, start).setup().get();
        // Waits until the run has started a service, lets SurveyLayers run the started import, and
        // then waits for the sync screen to finish.
        Projects.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        SurveyLayers.runStartedImport();
        Projects.waitFor(sync::isFinishing);

        // After the run, stare is gone from the server, drzewa's four files have been sent up, and
        // nowe exists as a table in the local database.
        assertTrue(StandIns.SATMONITOR.storedFiles("stare").isEmpty());
        assertTrue(StandIns.SATMONITOR.storedFiles("drzewa").toString(),
                StandIns.SATMONITOR.storedFiles("drzewa").containsAll(List.of("drzewa.dbf", "drzewa.shp", "drzewa.xml", "drzewa.csv")));
        assertTrue(AMLDatabase.getInstance().table_exists("nowe"));
        // Both the synced layer and the newly created layer get a stored sync time.
        assertNotNull(SatMonitorPersister.getSyncDateTimeForLayer("drzewa", main));
        assertNotNull(SatMonitorPersister.getSyncDateTimeForLayer("nowe", main));

        // Hands the sync screen's result to the main screen, which reports success in a dialog.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, shadowOf(sync).getResultIntent());
        assertEquals(main.getString(R.string.satmonitor_sync_finished_successfully),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
