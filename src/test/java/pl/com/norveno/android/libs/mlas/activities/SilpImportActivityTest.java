package pl.com.norveno.android.libs.mlas.activities;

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
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.amldata.silp.SilpDownloadService;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.testutil.Projects;
import standins.SilpServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SilpImportActivityTest {

    /**
     * The SILP screen lists the server's forestries; with all of them chosen and the default
     * data options, Download orders the package and the service downloads it.
     */
    @Test
    public void ordersTheChosenForestriesData() throws Exception {
        StandIns.startAll();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(app, SilpDownloadService.class), service.onBind(null));
        final Intent[] downloaded = new Intent[1];
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                downloaded[0] = intent;
            }
        }, new IntentFilter(SilpDownloadService.BROADCAST_MSG));

        Intent start = new Intent(app, SilpImportActivity.class)
                .putExtra(SilpImportActivity.ADDRESS_EXTRA, "http://127.0.0.1").putExtra(SilpImportActivity.PORT_EXTRA, SilpServer.PORT)
                .putExtra(SilpImportActivity.LOGIN_EXTRA, "demo").putExtra(SilpImportActivity.PASS_EXTRA, "demo")
                .putExtra(SilpImportActivity.DB_NAME_EXTRA, "silp");
        SilpImportActivity activity = Robolectric.buildActivity(SilpImportActivity.class, start).setup().get();
        ListView forestries = activity.findViewById(R.id.silp_area_tab_list);
        Projects.waitFor(() -> forestries.getAdapter().getCount() == 2);
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.silp_import_download).isEnabled());

        activity.findViewById(R.id.silp_area_tab_select_all_checkBox).performClick();
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.silp_import_download).isEnabled());
        assertFalse(((CheckBox) activity.findViewById(R.id.silp_data_tab_update)).isChecked());
        activity.onOptionsItemSelected(menu.findItem(R.id.silp_import_download));
        Projects.waitFor(() -> downloaded[0] != null);

        assertTrue(activity.isFinishing());
        try (ZipFile zip = new ZipFile(new File(downloaded[0].getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI)))) {
            String order = new String(zip.getInputStream(zip.getEntry("silp_package.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(order, order.contains("<forestry>01-23</forestry><forestry>01-24</forestry>"));
            assertTrue(order, order.contains("<option>newVersion</option><option>noindex</option>"));
        }
    }
}
