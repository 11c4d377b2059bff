/*
 * Drives the SILP import the way the app does: download fetches a package from the local SILP test
 * server through SilpDownloadService. importDownloaded opens it from the main screen's data dialog
 * in ExtendedImportDataActivity and returns that screen's status text. Before each test, setUp
 * mounts storage, makes AsyncTasks run inline, starts the test servers, opens the project forest
 * and starts the main screen. Results are read back from the project database through SQL queries
 * with rows.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.rows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.dataimport.AMLDatabaseImportContext;
import pl.com.norveno.android.amldata.dataimport.ShpFileImportTaskFactory;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;
import standins.SilpServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SilpPackageImporterTest {
    private TMapMainActivity main;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run on the calling thread, so an import started from the screen has finished
        // by the time the looper goes idle.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        StandIns.startAll();
        // The project must be open before the main screen starts; its SRID 2180 is the one the
        // ST_Contains point below uses.
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        main = MapScreen.start(null).get();
    }

    /**
     * Downloads the package of the data options for the years, as the SILP screen orders it.
     */
    private static File download(int from, int to, boolean update, String... options) throws Exception {
        // A one-slot array lets the anonymous receiver hand the broadcast intent back.
        final Intent[] announced = new Intent[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = intent;
            }
        }, new IntentFilter(SilpDownloadService.BROADCAST_MSG));
        SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
        SilpImportConfig order = new SilpImportConfig(options, from, to);
        order.setUpdate(update);
        order.setSilpConfig(new SilpConfiguration("http://127.0.0.1", SilpServer.PORT, "demo", "demo", "silp"));
        order.setForestries(new String[]{"01-23", "01-24"});
        service.addTask(order);
        Projects.waitFor(() -> announced[0] != null);
        return new File(announced[0].getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI));
    }

    /**
     * Main menu, Data management, Import the downloaded SILP package.
     */
    private String importDownloaded() {
        main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_data));
        // Idling the main looper lets the data dialog fragment be shown before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DataDialog.TAG))
                .getDialog()).getListView();
        // The SILP import is expected as the last entry. Checking its text before the click makes
        // a reordered menu fail here instead of clicking a different entry.
        int option = options.getCount() - 1;
        assertEquals(main.getString(R.string.data_dialog_silp_import), options.getItemAtPosition(option));
        options.performItemClick(null, option, option);
        // Robolectric only records the started intent, so the test builds the import activity from
        // it itself.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ExtendedImportDataActivity activity = Robolectric.buildActivity(ExtendedImportDataActivity.class, started).setup().get();
        // Idling again lets the import run and set the status text before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.import_data_status)).getText().toString();
    }

    /**
     * The options that the SILP screen ticks for an update (SilpDataTab.selectUpdateOptions).
     */
    private static String[] updateOptions() {
        List<String> codes = new ArrayList<>();
        for (SilpImportOptions option : SilpImportOptions.getUpdateOptions()) {
            // SZKICOWNIK is left unticked, as the screen leaves it for an update.
            if (option != SilpImportOptions.SZKICOWNIK) {
                codes.add(option.code);
            }
        }
        for (SilpImportOptions option : SilpImportOptions.getSelected()) {
            codes.add(option.code);
        }
        return codes.toArray(new String[0]);
    }

    /**
     * A package brings the forestries' subareas, plans and forest map; an update of some years,
     * ticked as the screen ticks it, replaces the plans of those years only and brings the other
     * options' data.
     */
    @Test
    public void importsASilpPackageAndUpdatesItsYears() throws Exception {
        // First comes a full import of plans for 2022 to 2024.
        download(2022, 2024, false, SilpImportOptions.PLANY.code);
        assertEquals(main.getString(R.string.silp_import_finished), importDownloaded());
        assertEquals(List.of("12"), rows("SELECT count(*) FROM f_object_measures"));
        // Remembers a measure value from the full import, to tell kept plan rows from replaced
        // ones after the update.
        String first = rows("SELECT DISTINCT measure FROM f_object_measures").get(0);
        assertEquals(List.of("4"), rows("SELECT count(*) FROM wydz_pol_t WHERE map_tsl = 'LMśw'"));
        // ST_Contains finds the subarea whose polygon holds the point, given in the project's SRID
        // 2180.
        assertEquals(List.of("01-23-1-01-1-a-00"), rows("SELECT adr_les FROM wydz_pol WHERE ST_Contains(Geometry, MakePoint(501300, 400100, 2180))"));
        assertEquals(List.of("2"), rows("SELECT count(*) FROM les_pol"));

        // Then comes an update covering only 2023 and 2024, with the options the screen ticks.
        download(2023, 2024, true, updateOptions());
        assertEquals(main.getString(R.string.silp_import_finished), importDownloaded());
        // Only rows where "year is 2022" and "measure is the remembered one" agree are counted.
        // Rows for 2022 must keep that measure and rows for 2023 and 2024 must not. A 2023 row
        // left unchanged gives false = true, is dropped, and its year's count falls below 4.
        assertEquals(List.of("2022|4", "2023|4", "2024|4"), rows("SELECT plan_year || '|' || count(*) FROM f_object_measures "
                + "WHERE (plan_year = 2022) = (measure = '" + first + "') GROUP BY plan_year ORDER BY 1"));
        assertEquals(List.of("12"), rows("SELECT count(*) FROM f_plan_activity"));
        // Four counts are joined into one row, so a single comparison checks the tables filled by
        // the other update options.
        assertEquals(List.of("8|8|8|8"), rows("SELECT (SELECT count(*) FROM c_wood_pos) || '|' || (SELECT count(*) FROM fc_object_measures)"
                + " || '|' || (SELECT count(*) FROM rn_zlc_odb) || '|' || (SELECT count(*) FROM rn_zest_poz_odb)"));
    }

    /**
     * The forest map import takes each shapefile with its script, the roads' too, and leaves out one
     * without its dBASE file.
     */
    @Test
    public void aMapLayerWithoutItsDbaseFileIsLeftOut() throws Exception {
        File dir = Files.createTempDirectory("aml").toFile();
        // A 2022-only package is unzipped so its shp folder can be changed before the import.
        FileHelper.unzip(download(2022, 2022, false, SilpImportOptions.PLANY.code), dir);
        File shp = new File(dir, "shp");
        // Deleting les_pol's dBASE file leaves that layer without one.
        assertTrue(new File(shp, "les_pol.dbf").delete());
        // The .shp, .shx and .dbf files of wydz_pol are copied under the name g_droga, giving a
        // roads layer with the same four features.
        for (String extension : new String[]{".shp", ".shx", ".dbf"}) {
            Files.copy(new File(shp, "wydz_pol" + extension).toPath(), new File(shp, "g_droga" + extension).toPath());
        }
        // The import runs directly on the folder, with a context whose message callback ignores
        // every message.
        ShpFileImportTaskFactory.getInstance().createTask().importGeometry(AMLDatabase.getInstance(), shp.getPath(),
                new AMLDatabaseImportContext(main, message -> { }), null);

        assertEquals(List.of("4"), rows("SELECT count(*) FROM wydz_pol"));
        assertFalse(AMLDatabase.getInstance().table_exists("les_pol"));
        assertEquals(List.of("4"), rows("SELECT count(*) FROM g_droga_t"));
    }
}
