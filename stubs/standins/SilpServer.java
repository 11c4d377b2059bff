/*
 * Stand-in for the SILP (forest data) SOAP service: getForestryCpp answers, for its user (-Dsilp.user, default
 * "demo:demo"), the forestries it holds (-Dsilp.forestries, "code,name" pairs split by ";"); other credentials get
 * a SOAP fault. startServiceCpp builds the ordered package and answers its path, where a GET downloads it. The
 * package is a zip of the order (silp_package.xml: database, years, layers, data options, forestries), a SQLite
 * database (silp.sqlite) made from the order with the import instructions for its tables (silp_table_import.xml):
 * the subareas of each forestry and, for each ordered data option (plans, planned works, timber stock, work orders,
 * summaries), its head and position rows of each subarea and year, marked with the package's number; and the forest map of the forestries as shapefiles (shp/les_pol, shp/wydz_pol), written by
 * SpatiaLite's ExportSHP.
 */
package standins;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.sqlite.SQLiteConfig;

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
            packages.put(path, zip(order.append("</silp_package>").toString(), packages.size() + 1));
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

    private static byte[] zip(String order, int number) throws IOException {
        File work = Files.createTempDirectory("silp").toFile();
        try {
            buildData(order, number, work);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                zip.putNextEntry(new ZipEntry("silp_package.xml"));
                zip.write(order.getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
                for (File file : files(work)) {
                    zip.putNextEntry(new ZipEntry(work.toPath().relativize(file.toPath()).toString()));
                    zip.write(Files.readAllBytes(file.toPath()));
                    zip.closeEntry();
                }
            }
            return bytes.toByteArray();
        } catch (SQLException e) {
            throw new IOException(e);
        } finally {
            for (File file : files(work)) {
                file.delete();
            }
            new File(work, "shp").delete();
            work.delete();
        }
    }

    private static List<File> files(File dir) {
        List<File> files = new ArrayList<>();
        File[] children = dir.listFiles();
        for (File child : children == null ? new File[0] : children) {
            if (child.isDirectory()) {
                files.addAll(files(child));
            } else {
                files.add(child);
            }
        }
        return files;
    }

    private static List<String> values(String order, String tag) {
        List<String> values = new ArrayList<>();
        Matcher matcher = Pattern.compile("<" + tag + ">([^<]*)</" + tag + ">").matcher(order);
        while (matcher.find()) {
            values.add(matcher.group(1));
        }
        return values;
    }

    /**
     * Each data option's tables: its code, the head table with its key and its date (a plan year for
     * plans), then the tables of its positions. Plans also have their inspections' tables, with no rows.
     */
    private static final String[][] OPTION_TABLES = {
            {"plany", "f_object_measures", "plan_pos", "plan_year", "f_plan_activity", "f_plan_material", "f_plan_goal", "f_plan_info"},
            {"planyProj", "fc_object_measures", "plan_pos", "plan_year", "fc_plan_activity", "fc_plan_material", "fc_plan_goal", "fc_plan_info"},
            {"magazyn", "c_ord_head", "ord_nr", "ord_dat", "c_ord_pos"},
            {"magazyn", "c_quitt_head", "quitt_nr", "quitt_dat", "c_quitt_pos"},
            {"magazyn", "c_wood_head", "stock_nr", "wood_dat", "c_wood_pos"},
            {"zlecenia", "rn_zlc_odb", "nr_zlc", "ins_dat", "rn_zlc_poz_odb"},
            {"zestawienia", "rn_zest_odb", "nr_zst", "ins_dat", "rn_zest_poz_odb"}};
    private static final String[] INSPECTION_TABLES = {"f_plan_inspection (plan_pos INTEGER, prot_int_num INTEGER)",
            "f_inout (prot_int_num INTEGER, name TEXT)", "f_inout_desc (prot_int_num INTEGER, name TEXT)"};

    private static void buildData(String order, int number, File work) throws SQLException {
        int from = Math.abs(Integer.parseInt(values(order, "from").get(0)));
        int to = Math.abs(Integer.parseInt(values(order, "to").get(0)));
        List<String> options = values(order, "option");
        List<String[]> ordered = new ArrayList<>();
        for (String[] tables : OPTION_TABLES) {
            if (options.contains(tables[0])) {
                ordered.add(tables);
            }
        }
        File shp = new File(work, "shp");
        shp.mkdirs();
        SQLiteConfig config = new SQLiteConfig();
        config.enableLoadExtension(true);
        StringBuilder imports = new StringBuilder("<silp_table_import>");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + new File(work, "silp.sqlite"), config.toProperties());
             Statement st = db.createStatement()) {
            st.execute("SELECT load_extension('mod_spatialite')");
            st.execute("SELECT InitSpatialMetadata(1)");
            st.execute("CREATE TABLE f_arodes (arodes_int_num INTEGER, adr_les TEXT)");
            st.execute("CREATE TABLE wydz_pol_t (adr_les TEXT, map_tsl TEXT, map_spec TEXT)");
            st.execute("CREATE TABLE les_pol (nazwa TEXT)");
            st.execute("SELECT AddGeometryColumn('les_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')");
            st.execute("CREATE TABLE wydz_pol (adr_les TEXT, pow REAL, tsl TEXT, gat TEXT)");
            st.execute("SELECT AddGeometryColumn('wydz_pol', 'Geometry', 2180, 'MULTIPOLYGON', 'XY')");
            for (String table : new String[]{"f_arodes", "wydz_pol_t"}) {
                imports.append("<copy_if_not_exists table_name=\"").append(table).append("\"/><copy_non_existent table_name=\"")
                        .append(table).append("\" common_field=\"adr_les\"/>");
            }
            List<String> copied = new ArrayList<>();
            for (String[] tables : ordered) {
                String dateType = tables[3].equals("plan_year") ? "INTEGER" : "TEXT";
                st.execute("CREATE TABLE " + tables[1] + " (" + tables[2] + " INTEGER, " + tables[3] + " " + dateType + ", adr_les TEXT, measure TEXT)");
                copied.add(tables[1]);
                for (int i = 4; i < tables.length; i++) {
                    st.execute("CREATE TABLE " + tables[i] + " (" + tables[2] + " INTEGER, name TEXT)");
                    copied.add(tables[i]);
                }
                if (tables[0].equals("plany")) {
                    for (String table : INSPECTION_TABLES) {
                        st.execute("CREATE TABLE " + table);
                        copied.add(table.substring(0, table.indexOf(' ')));
                    }
                }
            }
            for (String table : copied) {
                imports.append("<copy_if_not_exists table_name=\"").append(table).append("\"/><full_copy table_name=\"")
                        .append(table).append("\"/>");
            }
            int forestryIndex = 0;
            for (String forestry : values(order, "forestry")) {
                forestryIndex++;
                double x = 500000 + forestryIndex * 1000;
                execute(db, "INSERT INTO les_pol VALUES (?, GeomFromText(?, 2180))", forestry, "MULTIPOLYGON(((" + x + " 400000, "
                        + (x + 900) + " 400000, " + (x + 900) + " 400900, " + x + " 400000)))");
                for (int subarea = 1; subarea <= 2; subarea++) {
                    String address = forestry + "-1-01-" + subarea + "-a-00";
                    int id = forestryIndex * 10 + subarea;
                    execute(db, "INSERT INTO f_arodes VALUES (?, ?)", id, address);
                    execute(db, "INSERT INTO wydz_pol_t VALUES (?, 'LMśw', 'SO')", address);
                    double left = x + (subarea - 1) * 400;
                    execute(db, "INSERT INTO wydz_pol VALUES (?, 1.6, 'LMśw', 'SO', GeomFromText(?, 2180))", address, "MULTIPOLYGON((("
                            + left + " 400000, " + (left + 400) + " 400000, " + (left + 400) + " 400400, " + left + " 400000)))");
                    for (int year = Math.min(from, to); year <= Math.max(from, to); year++) {
                        int key = year * 1000 + id;
                        for (String[] tables : ordered) {
                            execute(db, "INSERT INTO " + tables[1] + " VALUES (?, ?, ?, ?)", key,
                                    tables[3].equals("plan_year") ? year : year + "-06-15", address, "package " + number);
                            for (int i = 4; i < tables.length; i++) {
                                execute(db, "INSERT INTO " + tables[i] + " VALUES (?, ?)", key, "package " + number);
                            }
                        }
                    }
                }
            }
            for (String layer : new String[]{"les_pol", "wydz_pol"}) {
                execute(db, "SELECT ExportSHP(?, 'Geometry', ?, 'UTF-8')", layer, new File(shp, layer).getAbsolutePath());
                execute(db, "SELECT DropTable(NULL, ?)", layer);
            }
        }
        try {
            Files.write(new File(work, "silp_table_import.xml").toPath(),
                    imports.append("</silp_table_import>").toString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    private static void execute(Connection db, String sql, Object... values) throws SQLException {
        try (PreparedStatement statement = db.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                statement.setObject(i + 1, values[i]);
            }
            statement.execute();
        }
    }
}
