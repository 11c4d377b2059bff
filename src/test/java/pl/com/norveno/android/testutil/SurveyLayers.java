package pl.com.norveno.android.testutil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.services.VectorAndRasterImporterService;

/**
 * Test helper: survey layers added to the open project by the importer service, as the app does.
 */
public final class SurveyLayers {

    private SurveyLayers() {
    }

    public static File resource(String path) throws Exception {
        return new File(SurveyLayers.class.getResource(path).toURI());
    }

    /**
     * A measurement package: the files of the folder in a zip of that name.
     */
    public static File zip(File dir, String name) throws Exception {
        File zip = new File(Files.createTempDirectory("package").toFile(), name);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : dir.listFiles()) {
                if (file.isFile()) {
                    out.putNextEntry(new ZipEntry(file.getName()));
                    out.write(Files.readAllBytes(file.toPath()));
                    out.closeEntry();
                }
            }
        }
        return zip;
    }

    /**
     * Imports the shapefile as the survey layer with this table and name, and waits for it.
     */
    public static void add(File shp, String table, String name) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.startService(new Intent(context, VectorAndRasterImporterService.class)
                .putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, VectorAndRasterImporterService.LAYER_TYPE_VECTOR)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, shp.getPath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, table)
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, name)
                .putExtra(VectorAndRasterImporterService.ENCODING_KEY, "UTF-8")
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, 2180)
                .putExtra(VectorAndRasterImporterService.LAYER_EDITABLE_KEY, true));
        runStartedImport();
        Projects.waitFor(() -> {
            try {
                return AMLDatabase.getInstance().table_exists(table);
            } catch (SQLException e) {
                throw new AssertionError(e);
            }
        });
    }

    /**
     * Runs the import that the app last asked the importer service for.
     */
    public static void runStartedImport() {
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(VectorAndRasterImporterService.class, started).create().startCommand(0, 1);
    }

    /**
     * The rows the query gives in the project's vector database, each with its columns joined by "|".
     */
    public static List<String> rows(String sql) {
        try {
            List<String> rows = new ArrayList<>();
            jsqlite.Stmt stmt = AMLDatabase.getInstance().prepare(sql);
            while (stmt.step()) {
                StringBuilder row = new StringBuilder();
                for (int i = 0; i < stmt.column_count(); i++) {
                    row.append(i > 0 ? "|" : "").append(stmt.column_string(i));
                }
                rows.add(row.toString());
            }
            stmt.close();
            return rows;
        } catch (jsqlite.Exception e) {
            throw new AssertionError(e);
        }
    }
}
