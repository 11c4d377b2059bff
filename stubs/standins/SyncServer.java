/*
 * Stand-in for the project sync server: to the user it holds (HTTP basic sign-in, -Dsync.user, default demo:demo) it
 * serves the measurement package of the project's surveys (a zip of survey shapefiles with their xml definitions,
 * csv readings and multimedia), the zip named by -Dsync.file (default target/sync/package.zip), for download.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

public class SyncServer extends StandInServer {
    public static final int PORT = 8648;

    private volatile File file = new File(System.getProperty("sync.file", "target/sync/package.zip"));
    private final String user = System.getProperty("sync.user", "demo:demo");

    public void setPackage(File file) {
        this.file = file;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String expected = "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(authorization)) {
            send(exchange, 401, "text/plain", new byte[0]);
        } else if (exchange.getRequestURI().getPath().endsWith("/download") && file.isFile()) {
            send(exchange, 200, "application/zip", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
