/*
 * Builds one export package of survey data in a new folder, timestamped to the millisecond, under
 * the exports folder. exportTable runs once per table: it copies the rows that pass the date
 * filter into a scratch table named after the source with "_export" appended, and prepares that
 * copy for shapefile export. It then writes the shapefile, the XML definition and multimedia
 * copies when the layer is known, and the readings CSV, and drops the copy even on failure. The
 * order of calls is: construct, call exportTable for each table, then call finish or discard, and
 * always call close to release the helper taken in the constructor.
 */
package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.content.Context;
import android.util.Xml;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Writes a measurement package into a new folder under the exports: for each table its shapefile,
 * its XML definition and its GPS readings CSV, and, when a multimedia folder is given, the
 * multimedia its objects name in the package's multimedia folder. A date range keeps the objects
 * added or changed in it.
 */
class MeasurementPackageWriter {
    /**
     * Folder under the base path where every package folder is created.
     */
    private static final String EXPORT_DIR = "exports";
    /**
     * Both the CSV header and, with each ';' turned into ',', the column list read from the meta
     * table, so the CSV columns always follow this order (14 of them).
     */
    private static final String META_COLUMNS = "guid;vector_idx;survey_method;height_amsl;height_geoid;x_project;"
            + "y_project;longitude;latitude;pdop;hrms;vrms;fixed_sats;gps_status";

    private final AMLDatabase db = AMLDatabase.getInstance();
    /**
     * Taken from OpenHelperManager in the constructor and given back only by close().
     */
    private final MetaDatabaseHelper helper;
    /**
     * Null skips the multimedia copy, though the package still gets its empty multimedia folder.
     */
    private final File multimediaDir;
    /**
     * Charset handed to ExportSHP for the .dbf and recorded in the XML definition's encoding
     * attribute.
     */
    private final String encoding;
    private final File packageDir;
    private final File packageMultimedia;

    MeasurementPackageWriter(Context context, File multimediaDir, String encoding) {
        this.helper = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        this.multimediaDir = multimediaDir;
        this.encoding = encoding;
        // Milliseconds in the folder name keep two writers started within the same second apart;
        // Locale.ENGLISH keeps the digits ASCII.
        packageDir = new File(new File(AppProperties.getInstance().getBaseFilePath(), EXPORT_DIR),
                "measurements_" + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.ENGLISH).format(new Date()));
        packageMultimedia = new File(packageDir, context.getString(R.string.multimedia_dir));
        // mkdirs also creates packageDir, its parent, so later writes into packageDir need no
        // further mkdirs.
        packageMultimedia.mkdirs();
    }

    /**
     * The filter's condition is null when it sets no limit, and then every row is copied;
     * otherwise its bounds fill the condition's placeholders in order, starting at index 1.
     */
    void exportTable(String table, String dateFrom, String dateTo) throws jsqlite.Exception, SQLException, IOException {
        String source = table + "_export";
        ExportFilterParameters filter = new ExportFilterParameters(dateFrom, dateTo);
        String where = filter.getCondition();
        // DropTable with the permissive flag set does not fail on a missing table, and this call
        // clears a copy left behind by an earlier run.
        VectorDatabaseHelper.execute(db, "SELECT DropTable(NULL, ?, 1)", source);
        // CREATE TABLE AS copies rows only, not the SpatiaLite geometry registration, which is why
        // RecoverGeometryColumn follows.
        Stmt copy = db.prepare("CREATE TABLE " + source + " AS SELECT * FROM " + table + (where == null ? "" : " WHERE " + where));
        for (int i = 0; i < filter.getBounds().size(); i++) {
            copy.bind(i + 1, filter.getBounds().get(i));
        }
        copy.step();
        copy.close();
        // Must run before ExportSHP, which reads the copy as it stands.
        blankNullTexts(source);
        // Registers the copy's Geometry column with the source table's srid and type. The % 1000
        // drops the dimension part of the code, for example 1002 gives 2, which is LINESTRING, and
        // 3006 gives 6, which falls to MULTIPOLYGON through ELSE. lower() matches names as
        // geometry_columns keeps them. If the table is not listed there, nothing is registered.
        VectorDatabaseHelper.execute(db, "SELECT RecoverGeometryColumn(?, 'Geometry', srid, CASE geometry_type % 1000 WHEN 1 THEN 'POINT' "
                + "WHEN 2 THEN 'LINESTRING' WHEN 3 THEN 'POLYGON' WHEN 4 THEN 'MULTIPOINT' WHEN 5 THEN 'MULTILINESTRING' "
                + "ELSE 'MULTIPOLYGON' END, 'XY') FROM geometry_columns WHERE f_table_name = lower(?)", source, table);
        // The finally drops the scratch copy whether the export succeeds or throws.
        try {
            // The path given has no extension, so ExportSHP writes the .shp, .shx and .dbf files
            // with the table name as their base name.
            Stmt export = db.prepare("SELECT ExportSHP(?, 'Geometry', ?, ?)");
            export.bind(1, source);
            export.bind(2, new File(packageDir, table).getAbsolutePath());
            export.bind(3, encoding);
            export.step();
            export.close();
            // Only the first matching layer is used. With none, the package gets no XML and no
            // multimedia, but the shapefile and CSV are still written.
            List<LayerVector> layers = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", table);
            if (!layers.isEmpty()) {
                writeDefinition(layers.get(0), new File(packageDir, table + ".xml"));
                if (multimediaDir != null) {
                    copyMultimedia(source, layers.get(0));
                }
            }
            // Always written, even when no layer record matched.
            writeMeta(table, source, new File(packageDir, table + ".csv"));
        } finally {
            VectorDatabaseHelper.execute(db, "SELECT DropTable(NULL, ?, 1)", source);
        }
    }

    /**
     * ExportSHP sizes a text field in the bytes of the charset only in the rows where no text field before it
     * is NULL, else in characters, which cuts Polish letters off. An empty text is written as a NULL is, so the
     * NULLs of the columns that hold no number or blob become empty texts.
     */
    private void blankNullTexts(String source) throws jsqlite.Exception {
        List<String> columns = new ArrayList<>();
        Stmt info = db.prepare("PRAGMA table_info(" + source + ")");
        try {
            while (info.step()) {
                columns.add(info.column_string(1));
            }
        } finally {
            info.close();
        }
        for (String column : columns) {
            VectorDatabaseHelper.execute(db, "UPDATE " + source + " SET " + column + " = ? WHERE " + column + " IS NULL AND NOT EXISTS "
                    + "(SELECT 1 FROM " + source + " WHERE typeof(" + column + ") IN ('integer', 'real', 'blob'))", "");
        }
    }

    /**
     * @return the package folder, or its zip (the folder kept beside it only if asked)
     */
    File finish(boolean zip, boolean keepFolder) throws IOException {
        // Without zipping, the folder is returned as it is and keepFolder has no effect.
        if (!zip) {
            return packageDir;
        }
        // The zip sits beside the folder, under the folder's name with ".zip" added.
        File zipFile = new File(packageDir.getPath() + ".zip");
        FileHelper.zipDirectory(packageDir, zipFile);
        if (!keepFolder) {
            discard();
        }
        return zipFile;
    }

    /**
     * Deletes the package folder with everything in it; a zip made by finish lies outside it and
     * is kept.
     */
    void discard() {
        FileHelper.deleteDirectoryWithContent(packageDir);
    }

    void close() {
        OpenHelperManager.releaseHelper();
    }

    /**
     * The name falls back to the table name. Each map layer of each vector Layer row that points
     * at this layer data overwrites it, so the last one returned wins.
     */
    private void writeDefinition(LayerVector layer, File file) throws SQLException, IOException {
        String name = layer.getDataTableName();
        for (Layer row : helper.getDaoFor(Layer.class).queryBuilder().where().eq("type", Layer.LayerType.VECTOR.toString())
                .and().eq("layer_data_id", layer.getId()).query()) {
            for (MapLayer mapLayer : helper.getDaoFor(MapLayer.class).queryForEq("layer_id", row.getId())) {
                name = mapLayer.getName();
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer xml = Xml.newSerializer();
            // The XML file itself is always UTF-8. The encoding attribute only records the
            // shapefile's charset.
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            // Writes one layer element holding one empty attribute element per layer attribute,
            // with its column, name, type and length.
            xml.startTag(null, "layer").attribute(null, "name", name).attribute(null, "crs", String.valueOf(layer.getCrs()))
                    .attribute(null, "encoding", encoding);
            for (LayerVectorAttribute attribute : layer.getAttributes()) {
                xml.startTag(null, "attribute").attribute(null, "column", attribute.getColumnName())
                        .attribute(null, "name", attribute.getName()).attribute(null, "type", attribute.getType())
                        .attribute(null, "length", String.valueOf(attribute.getLength())).endTag(null, "attribute");
            }
            xml.endTag(null, "layer");
            xml.endDocument();
        }
    }

    /**
     * Reads the copy, not the source table, so only multimedia named by the exported rows is
     * copied. A cell such as "a.jpg; b.mp4" yields a.jpg and b.mp4 from multimediaDir. Each is
     * saved under its base file name, and names with no matching file are skipped.
     */
    private void copyMultimedia(String source, LayerVector layer) throws jsqlite.Exception, IOException {
        for (LayerVectorAttribute attribute : layer.getAttributes()) {
            if (!LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
                continue;
            }
            Stmt stmt = db.prepare("SELECT " + attribute.getColumnName() + " FROM " + source);
            try {
                while (stmt.step()) {
                    String names = stmt.column_string(0);
                    // A NULL cell yields no names; empty pieces from ";;" are dropped by the
                    // isEmpty check below.
                    for (String name : names == null ? new String[0] : names.split(";")) {
                        File media = new File(multimediaDir, name.trim());
                        if (!name.trim().isEmpty() && media.isFile()) {
                            FileHelper.copy(media, new File(packageMultimedia, media.getName()));
                        }
                    }
                }
            } finally {
                stmt.close();
            }
        }
    }

    /**
     * The header line is always written. Without a meta table named after the table with "_meta"
     * appended, the CSV holds only that line. Otherwise it keeps the rows whose guid is in the
     * copy, sorted by guid and then vector_idx, with NULLs written as empty fields.
     */
    private void writeMeta(String table, String source, File file) throws jsqlite.Exception, SQLException, IOException {
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            out.println(META_COLUMNS);
            // The return still closes the writer through try-with-resources, leaving a header-only
            // file.
            if (!db.table_exists(table + "_meta")) {
                return;
            }
            Stmt stmt = db.prepare("SELECT " + META_COLUMNS.replace(';', ',') + " FROM " + table + "_meta WHERE guid IN (SELECT guid FROM "
                    + source + ") ORDER BY guid, vector_idx");
            try {
                while (stmt.step()) {
                    String[] values = new String[stmt.column_count()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = stmt.column_string(i) == null ? "" : stmt.column_string(i);
                    }
                    out.println(StringUtils.mergeItemsWithChar(values, ';'));
                }
            } finally {
                stmt.close();
            }
        }
    }
}
