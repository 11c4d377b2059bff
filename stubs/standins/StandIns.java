/*
 * Starts every stand-in server on its loopback port, as the start command and the tests need them.
 */
package standins;

import java.io.IOException;

public final class StandIns {
    public static final LicenseServer LICENSE = new LicenseServer();
    public static final TCloudServer TCLOUD = new TCloudServer();
    public static final UpdateServer UPDATE = new UpdateServer();
    public static final SatMonitorServer SATMONITOR = new SatMonitorServer();
    public static final SilpServer SILP = new SilpServer();
    public static final TileServer TILES = new TileServer();
    public static final SyncServer SYNC = new SyncServer();

    private StandIns() {
    }

    public static void startAll() throws IOException {
        LICENSE.start(LicenseServer.PORT);
        TCLOUD.start(TCloudServer.PORT);
        UPDATE.start(UpdateServer.PORT);
        SATMONITOR.start(SatMonitorServer.PORT);
        SILP.start(SilpServer.PORT);
        TILES.start(TileServer.PORT);
        SYNC.start(SyncServer.PORT);
    }
}
