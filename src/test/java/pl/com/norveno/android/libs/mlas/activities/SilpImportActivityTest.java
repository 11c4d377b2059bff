package pl.com.norveno.android.libs.mlas.activities;

import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import org.robolectric.fakes.RoboMenuItem;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.SilpConfigDialog;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;
import standins.SilpServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SilpImportActivityTest {

    /**
     * Data management, Order SILP data: the SILP screen lists the forestries of the server typed; with all of them chosen and the default
     * data options, Download orders the package and the service downloads it.
     */
    @Test
    public void ordersTheChosenForestriesData() throws Exception {
        StandIns.startAll();
        // Three forestries, each written as code,name and separated by semicolons; the third is
        // the one without geometry that is checked below.
        StandIns.SILP.setForestries("01-23,Nadl. Demo;01-24,Nadl. Przykład;01-25,Nadl. Bez mapy - Brak geometrii");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
        // Robolectric does not create a service on bind, so the binder of the service built here
        // is registered for its component name, and any bindService for that component then
        // receives it.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SilpDownloadService.class), service.onBind(null));
        // A one-element array lets the anonymous receiver record the broadcast, because a captured
        // local must be effectively final; the later wait polls for it to become non-null.
        final Intent[] downloaded = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded[0] = intent;
            }
        }, new IntentFilter(SilpDownloadService.BROADCAST_MSG));

        TMapMainActivity main = MapScreen.start(null).get();
        main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_data));
        // Idling the main looper lets the data dialog fragment be committed before it is looked up
        // by tag.
        shadowOf(Looper.getMainLooper()).idle();
        ListView options = ((AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DataDialog.TAG))
                .getDialog()).getListView();
        // The test treats the SILP order as the last option of the data dialog.
        options.performItemClick(null, options.getCount() - 1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog config = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(SilpConfigDialog.TAG)).getDialog();
        ((EditText) config.findViewById(R.id.silp_config_address)).setText("http://127.0.0.1");
        ((EditText) config.findViewById(R.id.silp_config_port)).setText(String.valueOf(SilpServer.PORT));
        ((EditText) config.findViewById(R.id.silp_config_login)).setText("demo");
        ((EditText) config.findViewById(R.id.silp_config_password)).setText("demo");
        ((EditText) config.findViewById(R.id.silp_config_database)).setText("silp");
        // Confirming the settings starts SilpImportActivity. Its intent is taken from the main
        // activity's started-activity queue and is reused further down for a second instance.
        config.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent start = shadowOf(main).getNextStartedActivity();
        SilpImportActivity activity = Robolectric.buildActivity(SilpImportActivity.class, start).setup().get();
        ListView forestries = activity.findViewById(R.id.silp_area_tab_list);
        // The list loads after setup returns, so the test waits until all three entries are
        // present.
        Projects.waitFor(() -> forestries.getAdapter().getCount() == 3);
        // a row reused for a forestry without geometry can't be chosen, nor the other way round
        android.view.View row = forestries.getAdapter().getView(2, forestries.getAdapter().getView(0, null, forestries), forestries);
        assertFalse(row.findViewById(R.id.silp_import_item_checkBox).isEnabled());
        assertTrue(forestries.getAdapter().getView(0, row, forestries).findViewById(R.id.silp_import_item_checkBox).isEnabled());
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        // With nothing ticked, preparing the menu disables Download; the menu is prepared again
        // after select-all to see the change.
        assertFalse(menu.findItem(R.id.silp_import_download).isEnabled());

        activity.findViewById(R.id.silp_area_tab_select_all_checkBox).performClick();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.silp_import_download).isEnabled());
        // The data options are left as they are; the update box starts unticked.
        assertFalse(((CheckBox) activity.findViewById(R.id.silp_data_tab_update)).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.silp_import_download));
        // Download finishes the screen and passes the order to the service, and the test waits for
        // the service's broadcast.
        Projects.waitFor(() -> downloaded[0] != null);

        assertTrue(activity.isFinishing());
        // The broadcast carries the file path of the downloaded zip, whose silp_package.xml holds
        // the order that was sent.
        try (ZipFile zip = new ZipFile(new File(downloaded[0].getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI)))) {
            String order = new String(zip.getInputStream(zip.getEntry("silp_package.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // Select-all ordered only 01-23 and 01-24: the forestry without geometry can't be
            // ticked, so it never reaches the order.
            assertTrue(order, order.contains("<forestry>01-23</forestry><forestry>01-24</forestry>"));
            assertTrue(order, order.contains("<option>newVersion</option><option>noindex</option>"));
        }

        // a list that comes back empty once its screen is closed shows nothing
        StandIns.SILP.setForestries("");
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is collected instead of run, so the list load can be run only after the
        // screen has been destroyed.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        ActivityController<SilpImportActivity> closed = Robolectric.buildActivity(SilpImportActivity.class, start).setup();
        closed.pause().stop().destroy();
        // Running the collected loads now hands the empty answer to a destroyed screen, and the
        // test passes as long as nothing throws.
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Resets the shared forestry list to two entries so the empty list does not carry into
        // other tests.
        StandIns.SILP.setForestries("01-23,Nadl. Demo;01-24,Nadl. Przykład");
    }
}
