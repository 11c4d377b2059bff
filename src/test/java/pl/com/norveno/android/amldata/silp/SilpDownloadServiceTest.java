/*
 * Runs SilpDownloadService end to end against the local SILP test server. A receiver on the local
 * broadcast manager catches the service's BROADCAST_MSG, and the test waits for it. It then reads
 * the announced file as a zip and checks the order written into its silp_package.xml.
 */
package pl.com.norveno.android.amldata.silp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;
import pl.com.norveno.android.testutil.Projects;
import standins.SilpServer;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class SilpDownloadServiceTest {

    /**
     * An order for two forestries' plans in update mode: the server builds the package for the
     * negated years, and the service downloads it to Download/mLas and announces it.
     */
    @Test
    public void ordersThePackageAndDownloadsIt() throws Exception {
        StandIns.startAll();
        // The download is saved under the external storage directory, so the shadow storage state
        // is set to mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-slot array lets the anonymous receiver hand the intent back, since a captured
        // local must be effectively final.
        final Intent[] announced = new Intent[1];
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                announced[0] = intent;
            }
        }, new IntentFilter(SilpDownloadService.BROADCAST_MSG));

        // create() runs the service's onCreate without starting or binding it; the order is then
        // given through addTask.
        SilpDownloadService service = Robolectric.buildService(SilpDownloadService.class).create().get();
        SilpImportConfig order = new SilpImportConfig(new String[]{SilpImportOptions.PLANY.code}, 2023, 2024);
        order.setUpdate(true);
        order.setSilpConfig(new SilpConfiguration("http://127.0.0.1", SilpServer.PORT, "demo", "demo", "silp"));
        order.setForestries(new String[]{"01-23", "01-24"});
        service.addTask(order);
        // Blocks until the receiver has captured the broadcast, before any assertion reads it.
        Projects.waitFor(() -> announced[0] != null);

        // By the time the result is announced, the service no longer reports an import in
        // progress.
        assertFalse(service.isImportInProgress());
        assertTrue(announced[0].getBooleanExtra(SilpDownloadService.DOWNLOADED_PROJECT_IS_UPDATE_URI, false));
        File downloaded = new File(announced[0].getStringExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/mLas"), downloaded.getParentFile());
        // try-with-resources closes the zip after the entry is read.
        try (ZipFile zip = new ZipFile(downloaded)) {
            String content = new String(zip.getInputStream(zip.getEntry("silp_package.xml")).readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(content, content.contains("<from>-2023</from><to>-2024</to>"));
            assertTrue(content, content.contains("<option>plany</option>"));
            assertTrue(content, content.contains("<forestry>01-23</forestry><forestry>01-24</forestry>"));
        }
    }
}
