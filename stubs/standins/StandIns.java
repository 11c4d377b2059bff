/*
 * Starts every stand-in server on its loopback port, as the start command and the tests need them.
 */
package standins;

import java.io.IOException;

public final class StandIns {
    public static final LicenseServer LICENSE = new LicenseServer();

    private StandIns() {
    }

    public static void startAll() throws IOException {
        LICENSE.start(LicenseServer.PORT);
    }
}
