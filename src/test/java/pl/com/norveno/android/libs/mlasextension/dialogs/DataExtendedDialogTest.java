/*
 * Exercises the data management options on the main map screen. These cover importing a
 * measurement package, GeoTIFF rasters and a DXF drawing through ExtendedImportDataActivity,
 * refusing a package that has none of the map's layers, exporting the measurement layers as a zip
 * and reading it back, removing the records of ticked layers, and exporting when there are no
 * measurement layers. choose opens the data dialog and taps an option by its label, and
 * importPackage uses it to open the import screen and hand it a file as if the user had picked it.
 * Results are read from the status text, from toasts, and from SQL on the layer tables through
 * SurveyLayers.rows.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.resource;
import static pl.com.norveno.android.testutil.SurveyLayers.rows;
import static pl.com.norveno.android.testutil.SurveyLayers.zip;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.mlasextension.activities.ExtendedImportDataActivity;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;
import pl.com.norveno.android.testutil.SurveyLayers;

@RunWith(RobolectricTestRunner.class)
public class DataExtendedDialogTest {
    /**
     * Built in setUp for each test; anExportWithoutMeasurementLayersSaysSo replaces it after
     * opening another project.
     */
    private TMapMainActivity main;

    /**
     * The project "forest" with the survey layer "drzewa" (two trees) imported as the app does.
     */
    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run inline, so a package import ends within onFilePicked and the looper idle
        // that follows it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        main = MapScreen.start(null).get();
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "Drzewa");
    }

    /**
     * Main menu, Data management, then the option with this label.
     */
    private void choose(int label) {
        main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_data));
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(DataDialog.TAG)).getDialog();
        ListView options = dialog.getListView();
        for (int i = 0; i < options.getCount(); i++) {
            // Options are matched on their label text rather than their position, so a reordered
            // dialog still finds them.
            if (main.getString(label).equals(options.getItemAtPosition(i))) {
                options.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no option " + main.getString(label));
    }

    private ExtendedImportDataActivity importPackage(File file) {
        choose(R.string.data_dialog_import);
        // The import screen is started for a result, so its intent comes from the for-result queue
        // and not the plain started-activity queue.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        ExtendedImportDataActivity activity = Robolectric.buildActivity(ExtendedImportDataActivity.class, started).setup().get();
        // Calls the picker callback directly, with no file chooser involved.
        activity.onFilePicked(file);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * A package from the field: the newer version of one tree replaces it, with its text cropped
     * to the 10 characters its definition allows, a new tree is added, and their GPS readings come
     * from the CSV.
     */
    @Test
    public void importsAMeasurementPackageIntoTheSurveyLayers() throws Exception {
        // The /shp/sync resources, zipped as field.zip, make up the package from the field.
        ExtendedImportDataActivity activity = importPackage(zip(resource("/shp/sync"), "field.zip"));

        assertEquals(activity.getString(R.string.import_data_success),
                ((TextView) activity.findViewById(R.id.import_data_status)).getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // Rows are ordered by guid and each geometry is compared as WKT text.
        assertEquals(List.of("aaaa-1|Dąb szypuł|POINT(500001 400001)", "bbbb-2|Buk|POINT(500100 400100)",
                "cccc-3|Sosna|POINT(500200 400200)"), rows("SELECT guid, nazwa, AsText(Geometry) FROM drzewa ORDER BY guid"));
        // Only aaaa-1 and cccc-3 get a meta row: aaaa-1 a GPS reading with height 120.5 and 9
        // fixed satellites but no VRMS, and cccc-3 a MANUAL entry with every reading null.
        assertEquals(List.of("aaaa-1|GPS|120.5|null|9", "cccc-3|MANUAL|null|null|null"),
                rows("SELECT guid, survey_method, height_amsl, vrms, fixed_sats FROM drzewa_meta ORDER BY guid"));
    }

    /**
     * The import screen hands a GeoTIFF, a folder of GeoTIFFs and a DXF drawing to the importer as
     * layers of the map, and shows its answers: added, a layer that exists, a file that is no
     * GeoTIFF.
     */
    @Test
    public void importsRastersAndDrawingsAsLayersOfTheMap() throws Exception {
        // Every input goes into a fresh temp directory; the folder ortho holds a copy of the same
        // GeoTIFF named ortho_1.tif.
        File dir = Files.createTempDirectory("layers").toFile();
        File tif = new File(dir, "las.tif");
        Files.copy(resource("/raster/las.tif").toPath(), tif.toPath());
        File folder = new File(dir, "ortho");
        folder.mkdirs();
        Files.copy(tif.toPath(), new File(folder, "ortho_1.tif").toPath());
        File dxf = new File(dir, "drogi.dxf");
        // The DXF is written as alternating group-code and value lines: 0 starts an entity, 8
        // names its layer, 10/20 and 11/21 give coordinates, and 70 set to 1 marks the LWPOLYLINE
        // as closed. The POLYLINE's own 10/20 pair is not a vertex; its points come from the two
        // VERTEX entities before SEQEND.
        Files.write(dxf.toPath(), String.join("\n", "0", "SECTION", "2", "ENTITIES",
                "0", "LINE", "8", "roads", "10", "500000", "20", "400000", "11", "500100", "21", "400000",
                "0", "LWPOLYLINE", "8", "plots", "70", "1", "10", "0", "20", "0", "10", "10", "20", "0", "10", "10", "20", "10",
                "0", "POLYLINE", "8", "paths", "10", "0", "20", "0", "0", "VERTEX", "8", "paths", "10", "1", "20", "1",
                "0", "VERTEX", "8", "paths", "10", "2", "20", "3", "0", "SEQEND", "0", "ENDSEC", "0", "EOF").getBytes(StandardCharsets.UTF_8));
        // A file with a .tif name but plain-text content, which the importer should refuse as not
        // being a GeoTIFF.
        File notRaster = new File(dir, "notatki.tif");
        Files.write(notRaster.toPath(), "no raster".getBytes(StandardCharsets.UTF_8));
        // Order matters: each source is imported twice, added the first time and refused the
        // second because its table exists by then, so these rows must not be reordered.
        Object[][] answers = {{tif, R.string.import_layer_added}, {tif, R.string.layer_editor_table_exists},
                {folder, R.string.import_layer_added}, {folder, R.string.layer_editor_table_exists},
                {dxf, R.string.import_layer_added}, {notRaster, R.string.add_raster_invalid_format}};
        for (Object[] answer : answers) {
            ExtendedImportDataActivity activity = importPackage((File) answer[0]);
            TextView status = activity.findViewById(R.id.import_data_status);
            // The status text is kept before the import runs so the wait can tell when it changes.
            String importing = status.getText().toString();
            // Runs the import the activity has just started, after the starting status has been
            // captured.
            SurveyLayers.runStartedImport();
            Projects.waitFor(() -> !importing.equals(status.getText().toString()));
            assertEquals(activity.getString((Integer) answer[1]), status.getText().toString());
        }

        // The closed LWPOLYLINE comes back with its first point repeated, (0 0, 10 0, 10 10, 0 0),
        // and the POLYLINE gives (1 1, 2 3) from its vertices only. All of the drawing's entities
        // land in the table drogi, with their DXF layer in the layer column.
        assertEquals(List.of("roads|MULTILINESTRING((500000 400000, 500100 400000))", "plots|MULTILINESTRING((0 0, 10 0, 10 10, 0 0))",
                "paths|MULTILINESTRING((1 1, 2 3))"), rows("SELECT layer, AsText(Geometry) FROM drogi"));
        MetaDatabaseHelper helper = new MetaDatabaseHelper(main);
        try {
            // Both rasters report the same extent because ortho_1.tif is a copy of las.tif. Each
            // table name is the file name without .tif, and the results are sorted because the
            // query has no ORDER BY.
            assertEquals(List.of("las|500000.0;400000.0;503000.0;400020.0", "ortho_1|500000.0;400000.0;503000.0;400020.0"),
                    List.of(helper.getDaoFor(LayerRaster.class).queryRaw("SELECT data_table_name || '|' || data_extent FROM layer_raster")
                            .getResults().stream().map(row -> row[0]).sorted().toArray(String[]::new)));
            // The drawing is registered as exactly one map layer, named after its file.
            assertEquals(1, helper.getDaoFor(MapLayer.class).queryForEq("name", "drogi").size());
        } finally {
            // The helper is closed even when an assertion above fails.
            helper.close();
        }
    }

    @Test
    public void aPackageWithoutTheMapsLayersIsRefused() throws Exception {
        File other = Files.createTempDirectory("other").toFile();
        // The dzialki .shp, .shx and .dbf files are copied into their own folder, which matches
        // none of the map's layers.
        for (String extension : new String[]{".shp", ".shx", ".dbf"}) {
            Files.copy(resource("/shp/dzialki" + extension).toPath(), new File(other, "dzialki" + extension).toPath());
        }
        ExtendedImportDataActivity activity = importPackage(other);
        assertEquals(activity.getString(R.string.import_data_invalid_package),
                ((TextView) activity.findViewById(R.id.import_data_status)).getText().toString());
        // The refusal leaves drzewa with its two trees.
        assertEquals(List.of("2"), rows("SELECT count(*) FROM drzewa"));
    }

    /**
     * The export zips the layer as a package that the import reads back, texts whole.
     */
    @Test
    public void exportsTheMeasurementLayersAsAPackage() throws Exception {
        // Gives aaaa-1 a name of more than ten characters that contains an en dash, so the round
        // trip shows whether non-ASCII text survives whole.
        AMLDatabase.getInstance().exec("UPDATE drzewa SET mod_date = NULL, nazwa = 'Grodzenie – 120 m' WHERE guid = 'aaaa-1'", null);
        choose(R.string.data_dialog_export);

        File exports = new File(AppProperties.getInstance().getBaseFilePath(), "exports");
        File[] zips = exports.listFiles((dir, name) -> name.startsWith("measurements_") && name.endsWith(".zip"));
        // The filter keeps only measurement zips in the exports folder, and exactly one is
        // expected.
        assertEquals(1, zips.length);
        // The success toast names the zip by its absolute path.
        assertEquals(main.getString(R.string.data_dialog_export_success, zips[0].getAbsolutePath()), ShadowToast.getTextOfLatestToast());
        try (ZipFile zip = new ZipFile(zips[0])) {
            for (String entry : new String[]{"drzewa.shp", "drzewa.shx", "drzewa.dbf", "drzewa.csv"}) {
                assertTrue(entry, zip.getEntry(entry) != null);
            }
            String definition = new String(zip.getInputStream(zip.getEntry("drzewa.xml")).readAllBytes(), StandardCharsets.UTF_8);
            // The layer definition keeps the display name Drzewa, crs 2180 and UTF-8 encoding, and
            // maps a guid column.
            assertTrue(definition, definition.contains("<layer name=\"Drzewa\" crs=\"2180\" encoding=\"UTF-8\">"));
            assertTrue(definition, definition.contains("column=\"guid\""));
        }

        // The layer is emptied first, so every row seen after the import comes from the exported
        // zip.
        AMLDatabase.getInstance().exec("DELETE FROM drzewa", null);
        ExtendedImportDataActivity activity = importPackage(zips[0]);
        assertEquals(activity.getString(R.string.import_data_success),
                ((TextView) activity.findViewById(R.id.import_data_status)).getText().toString());
        // Ordered by guid, aaaa-1 comes back with its full edited name, dash included, and bbbb-2
        // comes back as Buk.
        assertEquals(List.of("Grodzenie – 120 m", "Buk"), rows("SELECT nazwa FROM drzewa ORDER BY guid"));
    }

    @Test
    public void removesTheRecordsOfTheTickedLayers() throws Exception {
        choose(R.string.data_dialog_remove);
        AlertDialog dialog = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(RemoveMeasurementsDialog.TAG)).getDialog();
        // The remove dialog lists layers by their display names.
        assertEquals("Drzewa", dialog.getListView().getItemAtPosition(0));
        // Ticks the first layer before confirming.
        dialog.getListView().performItemClick(null, 0, 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(main.getString(R.string.data_dialog_remove_success), ShadowToast.getTextOfLatestToast());
        // Every row of drzewa has been removed.
        assertEquals(List.of("0"), rows("SELECT count(*) FROM drzewa"));
    }

    @Test
    public void anExportWithoutMeasurementLayersSaysSo() throws Exception {
        // Opening another project and starting a new main screen leaves no measurement layers to
        // export.
        MapProjectManager.openProject("empty", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        main = MapScreen.start(null).get();
        choose(R.string.data_dialog_export);
        assertEquals(main.getString(R.string.data_dialog_export_nothing), ShadowToast.getTextOfLatestToast());
    }
}
