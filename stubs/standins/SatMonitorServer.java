/*
 * Stand-in for a SatMonitor server: it holds its users (user:password pairs, -Dsatmonitor.users, default
 * "demo:demo") and answers the calls with the header credentials (401 for an unknown pair): login; status, the
 * licence check, which always refuses (403 LICENSE_NOT_FOUND); and, on the measurement layers it stores as the files
 * of their packages, delete, import (a multipart upload of a package zip) and export (a zip of the asked layers'
 * files, whatever their dates, or 204 when it holds none of them).
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SatMonitorServer extends StandInServer {
    public static final int PORT = 8646;
    public static final String LOGIN_HEADER = "X-Login";
    public static final String PASSWORD_HEADER = "X-Password";

    private final Map<String, String> users = new ConcurrentHashMap<>();
    private final File storage;

    public SatMonitorServer() {
        for (String pair : System.getProperty("satmonitor.users", "demo:demo").split(",")) {
            String[] userAndPassword = pair.split(":", 2);
            if (userAndPassword.length == 2) {
                users.put(userAndPassword[0], userAndPassword[1]);
            }
        }
        try {
            storage = Files.createTempDirectory("satmonitor").toFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Stores the files (shapefile parts, definition, GPS readings) of a layer, as an upload does.
     */
    public void storeLayer(String layerFile, File... files) throws IOException {
        File dir = layerDir(layerFile);
        dir.mkdirs();
        for (File file : files) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * The names of the stored layer's files, or an empty list.
     */
    public List<String> storedFiles(String layerFile) {
        List<String> names = new ArrayList<>();
        String[] files = layerDir(layerFile).list();
        if (files != null) {
            for (String name : files) {
                names.add(name);
            }
        }
        names.sort(null);
        return names;
    }

    private File layerDir(String layerFile) {
        return new File(storage, layerFile.replaceAll("[^A-Za-z0-9_]", "_"));
    }

    private boolean authorized(HttpExchange exchange) {
        String user = exchange.getRequestHeaders().getFirst(LOGIN_HEADER);
        String password = exchange.getRequestHeaders().getFirst(PASSWORD_HEADER);
        return user != null && password != null && password.equals(users.get(user));
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (!authorized(exchange)) {
                sendJson(exchange, 401, "{\"error\":\"UNAUTHORIZED\"}");
            } else if (path.endsWith("/api/login")) {
                sendJson(exchange, 200, "{\"user\":\"" + exchange.getRequestHeaders().getFirst(LOGIN_HEADER) + "\"}");
            } else if (path.endsWith("/api/status")) {
                send(exchange, 403, "text/plain", "LICENSE_NOT_FOUND".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/api/delete")) {
                for (String layerFile : layerFiles(new String(read(exchange), StandardCharsets.UTF_8))) {
                    for (File file : listFiles(layerDir(layerFile))) {
                        file.delete();
                    }
                    layerDir(layerFile).delete();
                }
                sendJson(exchange, 200, "{}");
            } else if (path.endsWith("/api/import")) {
                receivePackage(exchange);
                sendJson(exchange, 200, "{}");
            } else if (path.endsWith("/api/export")) {
                sendPackage(exchange, layerFiles(new String(read(exchange), StandardCharsets.UTF_8)));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 400, "text/plain", e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        return exchange.getRequestBody().readAllBytes();
    }

    private static List<String> layerFiles(String json) throws JSONException {
        List<String> files = new ArrayList<>();
        JSONArray layers = new JSONObject(json).getJSONArray("layers");
        for (int i = 0; i < layers.length(); i++) {
            files.add(layers.getJSONObject(i).getString("layerFile"));
        }
        return files;
    }

    private static File[] listFiles(File dir) {
        File[] files = dir.listFiles();
        return files == null ? new File[0] : files;
    }

    /**
     * Keeps the files of the uploaded zip under the layers that the "data" part names, each file
     * under the layer whose name it starts with.
     */
    private void receivePackage(HttpExchange exchange) throws IOException, JSONException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        byte[] body = read(exchange);
        String data = null;
        byte[] zip = null;
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (int start = text.indexOf(boundary); start >= 0; ) {
            int next = text.indexOf(boundary, start + boundary.length());
            if (next < 0) {
                break;
            }
            String part = text.substring(start + boundary.length(), next);
            int headersEnd = part.indexOf("\r\n\r\n");
            String headers = part.substring(0, headersEnd);
            byte[] content = part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"data\"")) {
                data = new String(content, StandardCharsets.UTF_8);
            } else if (headers.contains("name=\"file\"")) {
                zip = content;
            }
            start = next;
        }
        if (zip == null) {
            return;
        }
        List<String> layers = data == null ? new ArrayList<String>() : layerFiles(data);
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                String name = new File(entry.getName()).getName();
                for (String layer : layers) {
                    if (!entry.isDirectory() && name.startsWith(layer + ".")) {
                        layerDir(layer).mkdirs();
                        Files.write(new File(layerDir(layer), name).toPath(), in.readAllBytes());
                    }
                }
            }
        }
    }

    private void sendPackage(HttpExchange exchange, List<String> layers) throws IOException {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        boolean any = false;
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (String layer : layers) {
                for (File file : listFiles(layerDir(layer))) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                    any = true;
                }
            }
        }
        if (any) {
            send(exchange, 200, "application/zip", zip.toByteArray());
        } else {
            send(exchange, 204, "application/zip", new byte[0]);
        }
    }
}
