/*
 * Stand-in for the licence server: it knows no licence, so every status query and every registration is refused
 * (403 LICENSE_NOT_FOUND).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;

public class LicenseServer extends StandInServer {
    public static final int PORT = 8644;

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        sendJson(exchange, 403, "{\"status\":\"LICENSE_NOT_FOUND\"}");
    }
}
