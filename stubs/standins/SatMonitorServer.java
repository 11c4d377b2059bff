/*
 * Stand-in for a SatMonitor server: it holds its users (user:password pairs, -Dsatmonitor.users, default
 * "demo:demo") and answers the login call with the header credentials (401 for an unknown pair).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SatMonitorServer extends StandInServer {
    public static final int PORT = 8646;
    public static final String LOGIN_HEADER = "X-Login";
    public static final String PASSWORD_HEADER = "X-Password";

    private final Map<String, String> users = new ConcurrentHashMap<>();

    public SatMonitorServer() {
        for (String pair : System.getProperty("satmonitor.users", "demo:demo").split(",")) {
            String[] userAndPassword = pair.split(":", 2);
            if (userAndPassword.length == 2) {
                users.put(userAndPassword[0], userAndPassword[1]);
            }
        }
    }

    public void addUser(String user, String password) {
        users.put(user, password);
    }

    private boolean authorized(HttpExchange exchange) {
        String user = exchange.getRequestHeaders().getFirst(LOGIN_HEADER);
        String password = exchange.getRequestHeaders().getFirst(PASSWORD_HEADER);
        return user != null && password != null && password.equals(users.get(user));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if (!authorized(exchange)) {
            sendJson(exchange, 401, "{\"error\":\"UNAUTHORIZED\"}");
        } else if (exchange.getRequestURI().getPath().endsWith("/api/login")) {
            sendJson(exchange, 200, "{\"user\":\"" + exchange.getRequestHeaders().getFirst(LOGIN_HEADER) + "\"}");
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
