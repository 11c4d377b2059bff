/*
 * Imports shapefiles from test resources through VectorAndRasterImporterService and checks the
 * spatial tables, the meta database rows and the broadcasts the service sends. Each import goes
 * through run, which calls onHandleIntent on the test thread and then drains the main looper so
 * the result broadcast reaches broadcasts. The tests read broadcasts.get(0) as the outcome of the
 * last run and clear the list before a second one. Tables are checked with SQL through rows, and
 * meta rows through all, which reads every row of a model type.
 */
package pl.com.norveno.android.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.SurveyLayers.rows;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;

@RunWith(RobolectricTestRunner.class)
public class VectorAndRasterImporterServiceTest {
    /**
     * IMPORT_FINISHED and TABLE_EXISTS intents, in arrival order.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
        // The project forest is in 2180, the same system the imports declare.
        MapProjectManager.openProject("forest", 2180, context, MapProjectManager.NO_LISTENER);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        };
        IntentFilter filter = new IntentFilter(VectorAndRasterImporterService.IMPORT_FINISHED);
        filter.addAction(VectorAndRasterImporterService.TABLE_EXISTS);
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    static File resource(String path) throws Exception {
        // A resource missing from the classpath makes getResource return null, and this line then
        // throws NullPointerException.
        return new File(VectorAndRasterImporterServiceTest.class.getResource(path).toURI());
    }

    private void run(Intent intent) {
        VectorAndRasterImporterService service = Robolectric.buildService(VectorAndRasterImporterService.class).create().get();
        // The import runs to its end here; idling afterwards delivers the broadcasts posted to the
        // main looper.
        service.onHandleIntent(intent);
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent vector(File shp, String table, boolean editable) {
        // A vector import of shp into table under the layer name Trees, reading attributes as
        // UTF-8 in 2180; editable set to true makes the survey layer, false a read-only one.
        return new Intent().putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, VectorAndRasterImporterService.LAYER_TYPE_VECTOR)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, shp.getPath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, table)
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, "Trees")
                .putExtra(VectorAndRasterImporterService.ENCODING_KEY, "UTF-8")
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, 2180)
                .putExtra(VectorAndRasterImporterService.LAYER_EDITABLE_KEY, editable);
    }

    private static <T> List<T> all(Class<T> type) throws Exception {
        // A fresh helper for each query, closed even when the query throws.
        MetaDatabaseHelper helper = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            return helper.getDaoFor(type).queryForAll();
        } finally {
            helper.close();
        }
    }

    @Test
    public void importsAShapefileAsAReadOnlyLayerOfTheMap() throws Exception {
        run(vector(resource("/shp/drzewa.shp"), "drzewa", false));

        // false is the default so that a missing key counts as a failed import.
        assertTrue(broadcasts.get(0).getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false));
        assertEquals(List.of("Dąb|POINT(500000 400000)", "Buk|POINT(500100 400100)"), rows("SELECT nazwa, AsText(Geometry) FROM drzewa"));
        // The table is registered in geometry_columns with the declared system 2180.
        assertEquals(List.of("drzewa|2180"), rows("SELECT f_table_name, srid FROM geometry_columns WHERE f_table_name = 'drzewa'"));
        LayerVector layer = all(LayerVector.class).get(0);
        assertEquals(LayerVector.LayerVectorType.POINT, layer.getLayerVectorType());
        assertFalse(layer.isEditable());
        // The second MapLayer row is the one the import added.
        MapLayer mapLayer = all(MapLayer.class).get(1);
        assertEquals("Trees", mapLayer.getName());
        assertEquals("VECTOR", mapLayer.getLayer().getType());

        broadcasts.clear();
        // Importing into the same table again is refused with a TABLE_EXISTS broadcast instead of
        // IMPORT_FINISHED.
        run(vector(resource("/shp/drzewa.shp"), "drzewa", false));
        assertEquals(VectorAndRasterImporterService.TABLE_EXISTS, broadcasts.get(0).getAction());
    }

    /**
     * A survey layer gets the general columns (a guid for each object), its attributes in the
     * meta database and its table of GPS readings.
     */
    @Test
    public void importsAShapefileAsASurveyLayer() throws Exception {
        File dir = Files.createTempDirectory("survey").toFile();
        // A shapefile needs its .shx and .dbf beside it under the same base name, so all three are
        // copied as plots.*.
        for (String extension : new String[]{".shp", ".shx", ".dbf"}) {
            Files.copy(resource("/shp/dzialki" + extension).toPath(), new File(dir, "plots" + extension).toPath());
        }
        run(vector(new File(dir, "plots.shp"), "plots", true));
        // The multi-geometry file is refused with this message, and the next line checks that no
        // plots table is left behind.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_vector_file_shape_error_multigeometry),
                broadcasts.get(0).getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY));
        assertTrue(rows("SELECT name FROM sqlite_master WHERE name = 'plots'").isEmpty());

        broadcasts.clear();
        // The table name 2drzewa ends up as the table v2drzewa, with a guid filled in for each
        // object and an empty v2drzewa_meta beside it.
        run(vector(resource("/shp/drzewa.shp"), "2drzewa", true));
        assertTrue(broadcasts.get(0).getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false));
        assertEquals(List.of("aaaa-1|Dąb|POINT(500000 400000)", "bbbb-2|Buk|POINT(500100 400100)"),
                rows("SELECT guid, nazwa, AsText(Geometry) FROM v2drzewa"));
        assertEquals(List.of("0"), rows("SELECT count(*) FROM v2drzewa_meta"));
        LayerVector layer = all(LayerVector.class).get(0);
        assertTrue(layer.isEditable());
        List<String> columns = new ArrayList<>();
        for (LayerVectorAttribute attribute : all(LayerVectorAttribute.class)) {
            columns.add(attribute.getColumnName() + ":" + attribute.getType());
        }
        // Passing the list as the message shows every registered column when the check fails;
        // containsAll still allows further columns.
        assertTrue(columns.toString(), columns.containsAll(List.of("guid:UUID", "add_date:ADD_DATE", "nazwa:STRING",
                "geometry:POINT", "surveytype:SURVEY_TYPE")));
    }

    @Test
    public void aReservedTableNameIsRefused() throws Exception {
        // wydz_pol is refused as a reserved name, with the layer_name_reserved string formatted
        // with that name as the error message.
        run(vector(resource("/shp/drzewa.shp"), "wydz_pol", false));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.layer_name_reserved), "wydz_pol"),
                broadcasts.get(0).getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY));
    }
}
