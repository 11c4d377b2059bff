/*
 * Stand-in for tCloud's demo projects: lists the project zips of its folder as the JSON the app reads
 * ([{file, size, epsg, desc}]; epsg from the zip's "prj" entry, or "undefined"; desc from "<name>.txt" beside the
 * zip) and serves a zip by "?file=".
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TCloudServer extends StandInServer {
    public static final int PORT = 8645;

    private volatile File folder = new File(System.getProperty("tcloud.dir", "target/tcloud"));

    public void setFolder(File folder) {
        this.folder = folder;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.endsWith("/demoprojects")) {
            sendJson(exchange, 200, list());
        } else if (path.endsWith("/demoproject")) {
            String file = query(exchange, "file");
            File zip = file == null ? null : new File(folder, new File(file).getName());
            if (zip == null || !zip.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "application/zip", Files.readAllBytes(zip.toPath()));
            }
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private String list() throws IOException {
        JSONArray projects = new JSONArray();
        File[] zips = folder.listFiles((dir, name) -> name.endsWith(".zip"));
        if (zips != null) {
            Arrays.sort(zips);
            try {
                for (File zip : zips) {
                    JSONObject project = new JSONObject();
                    project.put("file", zip.getName());
                    project.put("size", zip.length());
                    project.put("epsg", epsgOf(zip));
                    File desc = new File(folder, zip.getName().replace(".zip", ".txt"));
                    if (desc.isFile()) {
                        project.put("desc", new String(Files.readAllBytes(desc.toPath()), StandardCharsets.UTF_8));
                    }
                    projects.put(project);
                }
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
        return projects.toString();
    }

    private static String epsgOf(File zip) {
        try (ZipFile zipFile = new ZipFile(zip)) {
            ZipEntry prj = zipFile.getEntry("prj");
            if (prj != null) {
                try (InputStream in = zipFile.getInputStream(prj)) {
                    return String.valueOf(Integer.parseInt(new String(in.readAllBytes(), StandardCharsets.UTF_8).trim()));
                }
            }
        } catch (IOException | NumberFormatException e) {
            // reported as undefined
        }
        return "undefined";
    }

    private static String query(HttpExchange exchange, String key) {
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].equals(key)) {
                    return URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
                }
            }
        }
        return null;
    }
}
