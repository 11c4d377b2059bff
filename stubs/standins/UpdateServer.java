/*
 * Stand-in for the app update server: it serves the version file it holds (JSON: appCode, versionCode,
 * versionName, url of the apk), which the app compares with the installed version.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class UpdateServer extends StandInServer {
    public static final int PORT = 8643;

    private volatile File versionFile = new File(System.getProperty("update.file", "target/update/tmap.json"));

    public void setVersionFile(File versionFile) {
        this.versionFile = versionFile;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().endsWith("/" + versionFile.getName()) && versionFile.isFile()) {
            send(exchange, 200, "application/json", Files.readAllBytes(versionFile.toPath()));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
