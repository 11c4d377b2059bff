/*
 * Stand-in for the SILP (forest data) SOAP service: getForestryCpp answers, for its user (-Dsilp.user, default
 * "demo:demo"), the forestries it holds (-Dsilp.forestries, "code,name" pairs split by ";"); other credentials get
 * a SOAP fault. startServiceCpp builds the ordered package, a zip with the order's database, years, layers, data
 * options and forestries, and answers its path, where a GET downloads it.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SilpServer extends StandInServer {
    public static final int PORT = 8647;
    private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern ARG = Pattern.compile("<arg(\\d)>([^<]*)</arg\\d>");
    private static final String PACKAGES_PATH = "/MLasKreator/packages/";
    private static final String[] ORDER_PARTS = {null, null, "database", "from", "to", "layer", "option", "forestry"};

    private final Map<String, byte[]> packages = new ConcurrentHashMap<>();

    private volatile String user = System.getProperty("silp.user", "demo:demo");
    private volatile String forestries = System.getProperty("silp.forestries", "01-23,Nadl. Demo;01-24,Nadl. Przykład");

    public void setForestries(String forestries) {
        this.forestries = forestries;
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            byte[] zip = packages.get(exchange.getRequestURI().getPath());
            send(exchange, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            return;
        }
        String request = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String[] args = new String[3];
        StringBuilder order = new StringBuilder("<silp_package>");
        Matcher matcher = ARG.matcher(request);
        while (matcher.find()) {
            int index = Integer.parseInt(matcher.group(1));
            if (index < args.length) {
                args[index] = matcher.group(2);
            }
            if (index < ORDER_PARTS.length && ORDER_PARTS[index] != null) {
                order.append('<').append(ORDER_PARTS[index]).append('>').append(matcher.group(2))
                        .append("</").append(ORDER_PARTS[index]).append('>');
            }
        }
        if (!user.equals(args[0] + ":" + args[1])) {
            send(exchange, 500, "text/xml", envelope("<soap:Fault><faultcode>soap:Client</faultcode>"
                    + "<faultstring>Access denied</faultstring></soap:Fault>"));
        } else if (request.contains("getForestryCpp")) {
            StringBuilder items = new StringBuilder();
            for (String forestry : forestries.split(";")) {
                if (!forestry.isEmpty()) {
                    items.append("<return>").append(forestry).append("</return>");
                }
            }
            send(exchange, 200, "text/xml", envelope("<ns2:getForestryCppResponse xmlns:ns2=\"http://forestry.mlas.norveno.com.pl/\">"
                    + items + "</ns2:getForestryCppResponse>"));
        } else if (request.contains("startServiceCpp")) {
            String path = PACKAGES_PATH + "silp_" + (packages.size() + 1) + ".zip";
            packages.put(path, zip(order.append("</silp_package>").toString()));
            send(exchange, 200, "text/xml", envelope("<ns2:startServiceCppResponse xmlns:ns2=\"http://start.mlas.norveno.com.pl/\">"
                    + "<return>" + path + "</return></ns2:startServiceCppResponse>"));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static byte[] envelope(String body) {
        return ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\"><soap:Body>" + body
                + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
    }

    private static byte[] zip(String order) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("silp_package.xml"));
            zip.write(order.getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
