/*
 * Drives OfflineMapCreatorService synchronously inside the test. The helper run points every TMS
 * layer of the project at a tile address and builds the creation intent. It then creates the
 * service, calls onHandleIntent on the test thread, destroys the service and drains the main
 * looper so queued local broadcasts reach the receiver registered in setUp. Each outcome is read
 * from three places: the broadcasts collected in finished, files named Offline_Map_ in the project
 * folder, and the LayerRasterGeoPackage rows of the meta database. A stopped run must leave none
 * of these, while a run with failed tiles keeps its file and reports itself as not successful.
 */
package pl.com.norveno.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.libs.commons.util.NotificationChannels;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerTms;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.testutil.Projects;
import standins.StandIns;

/**
 * The offline map's rules: a run stopped midway leaves no file and no layer behind, and a tile
 * that cannot be downloaded leaves its layer out and the run marked as not all right.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineMapCreatorServiceTest {
    /**
     * Every intent with the action map:offlineMapCreated received during a test, in arrival order;
     * empty means no completion was reported.
     */
    private final List<Intent> finished = new ArrayList<>();
    /**
     * Folder of the project offline, searched for the files the service writes.
     */
    private File project;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StandIns.startAll();
        Context context = RuntimeEnvironment.getApplication();
        // The project is in 3857, the same system as the extent and polygon that run sends.
        MapProjectManager.openProject("offline", 3857, context, MapProjectManager.NO_LISTENER);
        project = Projects.dir("offline");
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finished.add(intent);
            }
        }, new IntentFilter("map:offlineMapCreated"));
    }

    private void run(String tileAddress) throws Exception {
        MetaDatabaseHelper helper = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        // Every layer_tms row gets this base URL; the helper is closed before the service opens
        // the database itself.
        helper.getDaoFor(LayerTms.class).updateRaw("UPDATE layer_tms SET base_url = ?", tileAddress);
        helper.close();
        // A 1000 by 1000 extent in 3857 at zoom levels 15 to 16, written as a GeoPackage.
        Intent intent = new Intent(OfflineMapCreatorService.CREATE_OFFLINE_MAP_ACTION)
                .putExtra("mapExtent", new MapExtent(2335000, 6840000, 2336000, 6841000))
                .putExtra(OfflineMapCreatorService.GEOMETRY_PARAM, "POLYGON((2335000 6840000, 2336000 6840000, 2336000 6841000, 2335000 6840000))")
                .putExtra(OfflineMapCreatorService.GEOMETRY_EPSG_PARAM, 3857)
                .putExtra(OfflineMapCreatorService.INIT_SCALE_PARAM, 15)
                .putExtra(OfflineMapCreatorService.END_SCALE_PARAM, 16)
                .putExtra(OfflineMapCreatorService.GEOPACKAGE_PARAM, true);
        OfflineMapCreatorService service = Robolectric.buildService(OfflineMapCreatorService.class).create().get();
        // in the foreground with the download's notification, in its channel
        assertEquals(NotificationChannels.OFFLINE_MAP_DOWNLOAD_CHANNEL.name(), shadowOf(service).getLastForegroundNotification().getChannelId());
        // Called directly, so the whole download has finished before the next line runs.
        service.onHandleIntent(intent);
        service.onDestroy();
        // Local broadcasts are delivered through the main looper; without idling, finished would
        // stay empty even after a completed run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<LayerRasterGeoPackage> addedLayers() throws Exception {
        MetaDatabaseHelper helper = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getDaoFor(LayerRasterGeoPackage.class).queryForAll();
        } finally {
            helper.close();
        }
    }

    @Test
    public void aRunStoppedMidwayRemovesItsFile() throws Exception {
        // Port 0 lets the system choose a free port, which is read back when the tile address is
        // built.
        HttpServer tiles = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        tiles.createContext("/", exchange -> {
            // The first tile request stops the run, and the 500 reply with no body (-1) makes that
            // download fail too, so the stop lands while tiles are being fetched.
            OfflineMapCreatorService.stopCreatingMap();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        tiles.start();
        try {
            run("http://127.0.0.1:" + tiles.getAddress().getPort() + "/{z}/{x}/{y}.png");
        } finally {
            tiles.stop(0);
        }

        assertFalse(OfflineMapCreatorService.isCurrentlyRunning());
        // The partly written file is removed, no layer is registered and no completion broadcast
        // is sent.
        assertEquals(0, project.listFiles((dir, name) -> name.startsWith("Offline_Map_")).length);
        assertTrue(addedLayers().isEmpty());
        assertTrue(finished.isEmpty());
    }

    @Test
    public void aTileThatCannotBeDownloadedLeavesItsLayerOut() throws Exception {
        // Tile requests to this address are expected to fail, so tiles go missing without the run
        // being stopped.
        run("http://127.0.0.1:8642/none/{z}/{x}/{y}.png");

        // The default of true makes a missing extra fail the assertion.
        assertFalse(finished.get(0).getBooleanExtra(OfflineMapCreatorService.CREATED_SUCCESSFULLY_PARAM, true));
        // Unlike a stopped run, this run keeps its file.
        assertEquals(1, project.listFiles((dir, name) -> name.startsWith("Offline_Map_")).length);
        assertTrue(addedLayers().isEmpty());
    }
}
