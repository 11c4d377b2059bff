/*
 * Stand-in for the tile and map servers the map layers point at (TMS, WMS, WMTS): it makes each tile or map it is
 * asked for as a PNG of one colour that follows from the request (the tile's scale, column and row, or the map's
 * extent), of the size asked (WMS) or 256 pixels. A tile outside its scale's grid, or a request without its
 * parameters, is answered 404 or 400.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class TileServer extends StandInServer {
    public static final int PORT = 8642;
    private static final int TILE_SIZE = 256;
    private static final Pattern TMS_TILE = Pattern.compile("/tms/[^/]+/(\\d+)/(\\d+)/(\\d+)\\.png");

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        Matcher tms = TMS_TILE.matcher(path);
        if (tms.matches()) {
            sendTile(exchange, Integer.parseInt(tms.group(1)), Integer.parseInt(tms.group(2)), Integer.parseInt(tms.group(3)));
        } else if (path.startsWith("/wmts/") && query.containsKey("TILEMATRIX") && query.containsKey("TILEROW") && query.containsKey("TILECOL")) {
            String matrix = query.get("TILEMATRIX");
            // WMTS tile matrix identifiers can be any string from the capabilities; this stub
            // reads the digits after the last colon as the zoom level instead of looking the
            // identifier up.
            sendTile(exchange, Integer.parseInt(matrix.substring(matrix.lastIndexOf(':') + 1)), Integer.parseInt(query.get("TILECOL")),
                    Integer.parseInt(query.get("TILEROW")));
        } else if (path.startsWith("/wms/") && "GetMap".equals(query.get("REQUEST")) && query.containsKey("BBOX")
                && query.containsKey("WIDTH") && query.containsKey("HEIGHT")) {
            // Unlike a WMS server, which answers in the FORMAT asked for, this stub ignores FORMAT
            // and LAYERS and always returns a PNG.
            sendPng(exchange, query.get("BBOX").hashCode(), Integer.parseInt(query.get("WIDTH")), Integer.parseInt(query.get("HEIGHT")));
        } else {
            send(exchange, 400, "text/plain", new byte[0]);
        }
    }

    private static void sendTile(HttpExchange exchange, int zoom, int x, int y) throws IOException {
        if (zoom > 30 || x < 0 || y < 0 || x >= 1 << zoom || y >= 1 << zoom) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            sendPng(exchange, (zoom * 31 + x) * 31 + y, TILE_SIZE, TILE_SIZE);
        }
    }

    private static void sendPng(HttpExchange exchange, int seed, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        int rgb = new Color((seed * 97) & 0xFF, (seed * 57) & 0xFF, (seed * 23) & 0xFF).getRGB();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        send(exchange, 200, "image/png", png.toByteArray());
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8).toUpperCase(),
                            URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }
}
