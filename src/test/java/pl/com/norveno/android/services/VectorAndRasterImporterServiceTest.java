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
import java.nio.charset.StandardCharsets;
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
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRaster;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVectorAttribute;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;

@RunWith(RobolectricTestRunner.class)
public class VectorAndRasterImporterServiceTest {
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context context = RuntimeEnvironment.getApplication();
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
        return new File(VectorAndRasterImporterServiceTest.class.getResource(path).toURI());
    }

    private void run(Intent intent) {
        VectorAndRasterImporterService service = Robolectric.buildService(VectorAndRasterImporterService.class).create().get();
        service.onHandleIntent(intent);
        service.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent vector(File shp, String table, boolean editable) {
        return new Intent().putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, VectorAndRasterImporterService.LAYER_TYPE_VECTOR)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, shp.getPath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, table)
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, "Trees")
                .putExtra(VectorAndRasterImporterService.ENCODING_KEY, "UTF-8")
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, 2180)
                .putExtra(VectorAndRasterImporterService.LAYER_EDITABLE_KEY, editable);
    }

    private static <T> List<T> all(Class<T> type) throws Exception {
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

        assertTrue(broadcasts.get(0).getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false));
        assertEquals(List.of("Dąb|POINT(500000 400000)", "Buk|POINT(500100 400100)"), rows("SELECT nazwa, AsText(Geometry) FROM drzewa"));
        assertEquals(List.of("drzewa|2180"), rows("SELECT f_table_name, srid FROM geometry_columns WHERE f_table_name = 'drzewa'"));
        LayerVector layer = all(LayerVector.class).get(0);
        assertEquals(LayerVector.LayerVectorType.POINT, layer.getLayerVectorType());
        assertFalse(layer.isEditable());
        MapLayer mapLayer = all(MapLayer.class).get(1);
        assertEquals("Trees", mapLayer.getName());
        assertEquals("VECTOR", mapLayer.getLayer().getType());

        broadcasts.clear();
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
        for (String extension : new String[]{".shp", ".shx", ".dbf"}) {
            Files.copy(resource("/shp/dzialki" + extension).toPath(), new File(dir, "plots" + extension).toPath());
        }
        run(vector(new File(dir, "plots.shp"), "plots", true));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.add_vector_file_shape_error_multigeometry),
                broadcasts.get(0).getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY));
        assertTrue(rows("SELECT name FROM sqlite_master WHERE name = 'plots'").isEmpty());

        broadcasts.clear();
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
        assertTrue(columns.toString(), columns.containsAll(List.of("guid:UUID", "add_date:ADD_DATE", "nazwa:STRING",
                "geometry:POINT", "surveytype:SURVEY_TYPE")));
    }

    @Test
    public void importsTheLinesOfADxfDrawing() throws Exception {
        File dxf = new File(Files.createTempDirectory("dxf").toFile(), "roads.dxf");
        Files.write(dxf.toPath(), String.join("\n", "0", "SECTION", "2", "ENTITIES",
                "0", "LINE", "8", "roads", "10", "500000", "20", "400000", "11", "500100", "21", "400000",
                "0", "LWPOLYLINE", "8", "plots", "70", "1", "10", "0", "20", "0", "10", "10", "20", "0", "10", "10", "20", "10",
                "0", "POLYLINE", "8", "paths", "10", "0", "20", "0", "0", "VERTEX", "8", "paths", "10", "1", "20", "1",
                "0", "VERTEX", "8", "paths", "10", "2", "20", "3", "0", "SEQEND", "0", "ENDSEC", "0", "EOF").getBytes(StandardCharsets.UTF_8));
        run(new Intent().putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, VectorAndRasterImporterService.LAYER_TYPE_DXF)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, dxf.getPath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, "roads")
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, "Roads")
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, 2180));

        assertTrue(broadcasts.get(0).getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false));
        assertEquals(List.of("roads|MULTILINESTRING((500000 400000, 500100 400000))",
                "plots|MULTILINESTRING((0 0, 10 0, 10 10, 0 0))", "paths|MULTILINESTRING((1 1, 2 3))"),
                rows("SELECT layer, AsText(Geometry) FROM roads"));
        assertEquals(LayerVector.LayerVectorType.LINE, all(LayerVector.class).get(0).getLayerVectorType());
    }

    @Test
    public void importsAGeoTiffAsTilesWithItsExtent() throws Exception {
        run(new Intent().putExtra(VectorAndRasterImporterService.IMPORT_LAYER_TYPE_KEY, VectorAndRasterImporterService.LAYER_TYPE_RASTER)
                .putExtra(VectorAndRasterImporterService.FILENAME_KEY, resource("/raster/las.tif").getPath())
                .putExtra(VectorAndRasterImporterService.TABLE_NAME_KEY, "las")
                .putExtra(VectorAndRasterImporterService.LAYER_NAME_KEY, "Forest")
                .putExtra(VectorAndRasterImporterService.EPSG_KEY, 2180));

        assertTrue(broadcasts.get(0).getBooleanExtra(VectorAndRasterImporterService.IMPORT_SUCCESSFUL_KEY, false));
        MetaDatabaseHelper helper = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        try {
            assertEquals(List.of("las|500000.0;400000.0;503000.0;400020.0|0"),
                    List.of(String.join("|", helper.getDaoFor(LayerRaster.class).queryRaw(
                            "SELECT data_table_name, data_extent, db_index FROM layer_raster").getFirstResult())));
            assertEquals("Forest", helper.getDaoFor(MapLayer.class).queryForEq("name", "Forest").get(0).getName());
        } finally {
            helper.close();
        }
    }

    @Test
    public void aReservedTableNameIsRefused() throws Exception {
        run(vector(resource("/shp/drzewa.shp"), "wydz_pol", false));
        assertEquals(String.format(RuntimeEnvironment.getApplication().getString(R.string.layer_name_reserved), "wydz_pol"),
                broadcasts.get(0).getStringExtra(VectorAndRasterImporterService.IMPORT_ERROR_MESSAGE_KEY));
    }
}
