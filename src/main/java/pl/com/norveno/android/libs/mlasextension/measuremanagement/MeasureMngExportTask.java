package pl.com.norveno.android.libs.mlasextension.measuremanagement;

import android.os.AsyncTask;
import android.support.v7.app.AppCompatActivity;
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
import java.util.Date;
import java.util.List;
import java.util.Locale;

import jsqlite.Stmt;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.ExportFilterParameters;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.util.ScreenOrientationHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttributeType;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Exports measurement tables as a package that the measurement import reads back: for each table
 * its shapefile, its XML definition and its GPS readings CSV, with the multimedia its objects name
 * in a multimedia folder; zipped if asked. On success the result carries the package's path.
 */
public class MeasureMngExportTask extends AsyncTask<String, String, MeasureMngTaskResult> implements MeasureMngCommonTask {
    private static final MeasureMngTaskTag TAG = MeasureMngTaskTag.EXPORT_TASK;
    private static final String EXPORT_DIR = "exports";
    private static final String META_COLUMNS = "guid;vector_idx;survey_method;height_amsl;height_geoid;x_project;"
            + "y_project;longitude;latitude;pdop;hrms;vrms;fixed_sats;gps_status";

    private AppCompatActivity activity;
    private MeasureMngTaskFeedback measureMngFeedback;
    private final File multimediaDir;
    private final boolean createZipFile;
    private final ExportFilterParameters params;

    /**
     * @param openInGis not used by this export
     */
    public MeasureMngExportTask(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback, File multimediaDir,
                                boolean openInGis, boolean createZipFile, ExportFilterParameters params) {
        this.multimediaDir = multimediaDir;
        this.createZipFile = createZipFile;
        this.params = params;
        updateContext(activity, measureMngFeedback);
    }

    @Override
    public void updateContext(AppCompatActivity activity, MeasureMngTaskFeedback measureMngFeedback) {
        this.activity = activity;
        this.measureMngFeedback = measureMngFeedback;
    }

    @Override
    protected void onPreExecute() {
        ScreenOrientationHelper.lockScreenOrientation(activity);
        super.onPreExecute();
    }

    @Override
    protected MeasureMngTaskResult doInBackground(String... tables) {
        if (tables.length == 0) {
            return new MeasureMngTaskResult(false, activity.getString(R.string.data_dialog_export_nothing));
        }
        File packageDir = new File(new File(AppProperties.getInstance().getBaseFilePath(), EXPORT_DIR),
                "measurements_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ENGLISH).format(new Date()));
        File packageMultimedia = new File(packageDir, activity.getString(R.string.multimedia_dir));
        packageMultimedia.mkdirs();
        MetaDatabaseHelper helper = OpenHelperManager.getHelper(activity, MetaDatabaseHelper.class);
        try {
            for (String table : tables) {
                publishProgress(activity.getString(R.string.data_dialog_export_progress, table));
                exportTable(AMLDatabase.getInstance(), helper, table, packageDir, packageMultimedia);
            }
            if (!createZipFile) {
                return new MeasureMngTaskResult(true, packageDir.getAbsolutePath());
            }
            File zip = new File(packageDir.getPath() + ".zip");
            FileHelper.zipDirectory(packageDir, zip);
            FileHelper.deleteDirectoryWithContent(packageDir);
            return new MeasureMngTaskResult(true, zip.getAbsolutePath());
        } catch (jsqlite.Exception | SQLException | IOException e) {
            e.printStackTrace();
            FileHelper.deleteDirectoryWithContent(packageDir);
            return new MeasureMngTaskResult(false, activity.getString(R.string.data_dialog_export_failed));
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    private void exportTable(AMLDatabase db, MetaDatabaseHelper helper, String table, File packageDir, File packageMultimedia)
            throws jsqlite.Exception, SQLException, IOException {
        String source = table;
        String where = filter();
        if (where != null) {
            source = table + "_export";
            db.exec("SELECT DropTable(NULL, '" + source + "', 1)", null);
            Stmt copy = db.prepare("CREATE TABLE " + source + " AS SELECT * FROM " + table + " WHERE " + where);
            bindFilter(copy);
            copy.step();
            copy.close();
            db.exec("SELECT RecoverGeometryColumn('" + source + "', 'Geometry', srid, CASE geometry_type % 1000 WHEN 1 THEN 'POINT' "
                    + "WHEN 2 THEN 'LINESTRING' WHEN 3 THEN 'POLYGON' WHEN 4 THEN 'MULTIPOINT' WHEN 5 THEN 'MULTILINESTRING' "
                    + "ELSE 'MULTIPOLYGON' END, 'XY') FROM geometry_columns WHERE f_table_name = lower('" + table + "')", null);
        }
        try {
            Stmt export = db.prepare("SELECT ExportSHP(?, 'Geometry', ?, ?)");
            export.bind(1, source);
            export.bind(2, new File(packageDir, table).getAbsolutePath());
            export.bind(3, AppProperties.getInstance().getMeasurementCharset());
            export.step();
            export.close();
            List<LayerVector> layers = helper.getDaoFor(LayerVector.class).queryForEq("data_table_name", table);
            if (!layers.isEmpty()) {
                writeDefinition(helper, layers.get(0), new File(packageDir, table + ".xml"));
                copyMultimedia(db, source, layers.get(0), packageMultimedia);
            }
            writeMeta(db, table, source, new File(packageDir, table + ".csv"));
        } finally {
            if (where != null) {
                db.exec("SELECT DropTable(NULL, '" + source + "', 1)", null);
            }
        }
    }

    private String filter() {
        if (params == null || (params.getDateFrom() == null && params.getDateTo() == null)) {
            return null;
        }
        return (params.getDateFrom() == null ? "" : "coalesce(nullif(mod_date, ''), add_date) >= ?")
                + (params.getDateFrom() != null && params.getDateTo() != null ? " AND " : "")
                + (params.getDateTo() == null ? "" : "coalesce(nullif(mod_date, ''), add_date) < ?");
    }

    private void bindFilter(Stmt stmt) throws jsqlite.Exception {
        int position = 1;
        if (params.getDateFrom() != null) {
            stmt.bind(position++, params.getDateFrom());
        }
        if (params.getDateTo() != null) {
            stmt.bind(position, params.getDateTo());
        }
    }

    private void writeDefinition(MetaDatabaseHelper helper, LayerVector layer, File file) throws SQLException, IOException {
        String name = layer.getDataTableName();
        for (Layer row : helper.getDaoFor(Layer.class).queryBuilder().where().eq("type", Layer.LayerType.VECTOR.toString())
                .and().eq("layer_data_id", layer.getId()).query()) {
            for (MapLayer mapLayer : helper.getDaoFor(MapLayer.class).queryForEq("layer_id", row.getId())) {
                name = mapLayer.getName();
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            XmlSerializer xml = Xml.newSerializer();
            xml.setOutput(out, "UTF-8");
            xml.startDocument("UTF-8", null);
            xml.startTag(null, "layer").attribute(null, "name", name).attribute(null, "crs", String.valueOf(layer.getCrs()))
                    .attribute(null, "encoding", AppProperties.getInstance().getMeasurementCharset());
            for (LayerVectorAttribute attribute : layer.getAttributes()) {
                xml.startTag(null, "attribute").attribute(null, "column", attribute.getColumnName())
                        .attribute(null, "name", attribute.getName()).attribute(null, "type", attribute.getType())
                        .attribute(null, "length", String.valueOf(attribute.getLength())).endTag(null, "attribute");
            }
            xml.endTag(null, "layer");
            xml.endDocument();
        }
    }

    private void copyMultimedia(AMLDatabase db, String source, LayerVector layer, File packageMultimedia)
            throws jsqlite.Exception, IOException {
        for (LayerVectorAttribute attribute : layer.getAttributes()) {
            if (!LayerVectorAttributeType.isMultimediaAttribute(attribute.getTypeEnum())) {
                continue;
            }
            Stmt stmt = db.prepare("SELECT " + attribute.getColumnName() + " FROM " + source);
            try {
                while (stmt.step()) {
                    String names = stmt.column_string(0);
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

    private static void writeMeta(AMLDatabase db, String table, String source, File file)
            throws jsqlite.Exception, SQLException, IOException {
        try (PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8))) {
            out.println(META_COLUMNS);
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

    /**
     * Called with the package's path when the export went through.
     */
    protected void onSuccessAction(String exportedFilePath) {
    }

    @Override
    protected void onProgressUpdate(String... values) {
        this.measureMngFeedback.onTaskProgressChange(values[0]);
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(MeasureMngTaskResult result) {
        if (result.success) {
            onSuccessAction(result.resultMsg);
        }
        ScreenOrientationHelper.unlockScreenOrientation(activity);
        this.measureMngFeedback.onTaskFinish(TAG, result.success, result.resultMsg, false);
        super.onPostExecute(result);
    }
}
