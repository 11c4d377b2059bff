/*
 * Runs the main map screen's tools end to end in Robolectric. Each test opens a named project,
 * sometimes seeds layers or database rows, and then drives the toolbar, the long-press menu, the
 * main menu or taps on the map view. Expected extents and measurements follow from how the map
 * fits a requested extent: in portrait the extent's width fills the view's 320 px and the extent
 * is centred, so the 414 px of rows show 1.29375 times that width. Results are read from the
 * visible extent, the info panels, dialogs, toasts, broadcasts and started activities or services.
 * inOsmMapSystem converts expected project extents into the system of the OpenStreetMap map.
 */
package pl.com.norveno.android.mapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.com.norveno.android.testutil.MapScreen.tap;
import static pl.com.norveno.android.testutil.MapScreen.tapMap;
import static pl.com.norveno.android.testutil.SurveyLayers.resource;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.testutil.Projects;
import pl.com.norveno.android.testutil.SurveyLayers;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Layer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.services.OfflineMapCreatorService;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.taxusit.pdfprint.PdfPrintActivity;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class MapViewTest {

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so tools that use AsyncTask finish within the
        // call that starts them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    /**
     * The toolbar zooms to the map's layers; a long press offers the point's tools, and 1 km
     * shows the square kilometre around the point.
     */
    @Test
    public void zoomsToTheLayersAndTo1KmAroundAPoint() throws Exception {
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "Drzewa");
        TMapMainActivity main = MapScreen.start(null).get();

        tap(main, R.string.tool_zoom_full);
        // Zoom full fits the extent of the project's only layer, a 100 m square whose corner is at
        // 500000, 400000.
        assertEquals("500000.0;400000.0;500100.0;400100.0", MapComponent.getInstance().getVisibleExtent().serialize());
        View map = main.findViewById(R.id.map_view);
        // The ACTION_DOWN at 0, 0 sets the point the long press acts on, here the view's top-left
        // corner.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        map.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tools = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < tools.getCount(); i++) {
            // Clicks the item whose text is the 1 km zoom tool, matching items by their string.
            if (main.getString(R.string.tool_zoom_1km).equals(tools.getItemAtPosition(i))) {
                tools.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // the view's corner: the 100 m across fill the 320 px, so the 414 px down show 129.375 m
        assertEquals("499500.0;399614.6875;500500.0;400614.6875", MapComponent.getInstance().getVisibleExtent().serialize());
    }

    @Test
    public void aMapWithoutLayerExtentsCannotBeZoomedToThem() throws Exception {
        // A project with no layer extents gives the tool nothing to zoom to, so it answers with a
        // toast.
        MapProjectManager.openProject("empty", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        tap(main, R.string.tool_zoom_full);
        assertEquals(main.getString(R.string.invalid_extent), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Measures and lays out the info panel at 600 px wide and up to 800 px high, then returns the
     * text of the view with the given id.
     */
    private static String panelText(TMapMainActivity main, int id) {
        View panels = main.findViewById(R.id.map_info_panel);
        panels.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        panels.layout(0, 0, 600, 800);
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The measure tools take the points tapped on the map: three corners of the view, which shows
     * the square kilometre zoomed to at one scale for both axes (1000 m across its 320 px, so
     * 1293.75 m down its 414 px), give a line heading south and a triangle; back ends the tool.
     */
    @Test
    public void measuresALineAndAnAreaOfTappedPoints() throws Exception {
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        View map = main.findViewById(R.id.map_view);
        // Both tools get the same three taps. The extent is set again for each tool so the second
        // one starts from the same view.
        for (int tool : new int[]{R.string.tool_measure_line, R.string.tool_measure_area}) {
            MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
            tap(main, tool);
            // The taps are the top-left, top-right and bottom-right corners, giving 1000 m east
            // and then 1293.75 m south.
            tapMap(map, 0, 0);
            tapMap(map, map.getWidth(), 0);
            tapMap(map, map.getWidth(), map.getHeight());
            if (tool == R.string.tool_measure_line) {
                // The length is the sum of the segments, 1000 + 1293.75. The 180° azimuth is the
                // heading of the second segment, due south, since the first runs east.
                assertEquals("2293.75 m", panelText(main, R.id.list_item_measurement_length));
                assertEquals("180.0°", panelText(main, R.id.list_item_measurement_azimuth));
                // Back ends the tool, and its length field disappears from the screen.
                main.onBackPressed();
                shadowOf(Looper.getMainLooper()).idle();
                assertEquals(null, main.findViewById(R.id.list_item_measurement_length));
            } else {
                // The area tool closes the ring. Its perimeter is 1000 + 1293.75 plus the
                // diagonal, the square root of 1000² + 1293.75², about 1635.17, for 3928.92 m in
                // total; its area is ½ · 1000 · 1293.75 = 646875 m².
                assertEquals("3928.92 m", panelText(main, R.id.list_item_measurement_length));
                assertEquals("646875.00 m²", panelText(main, R.id.list_item_measurement_area));
            }
        }
    }

    /**
     * In a project in degrees the measure tool gives metres as the survey panel does (MeasureHelper):
     * 0.01° along the parallel of 52° N is as long as a haversine gives it.
     */
    @Test
    public void measuresMetresInAProjectInDegrees() throws Exception {
        MapProjectManager.openProject("degrees", 4326, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        // A 0.01° square in EPSG:4326 centred on 19.005, 52. Fitted to the width, its middle row
        // lies on the 52° parallel.
        MapComponent.getInstance().zoomToExtent(new MapExtent(19, 51.995, 19.01, 52.005));
        View map = main.findViewById(R.id.map_view);
        tap(main, R.string.tool_measure_line);
        // The left and right edges at mid-height span 0.01° of longitude along 52° N.
        tapMap(map, 0, map.getHeight() / 2f);
        tapMap(map, map.getWidth(), map.getHeight() / 2f);

        // This is the haversine for two points on one parallel, 2R·asin(cos φ·sin(Δλ/2)), with R =
        // 6371008.8 m and Δλ/2 = 0.005°, which gives about 684.6 m.
        double haversine = 2 * 6371008.8 * Math.asin(Math.cos(Math.toRadians(52)) * Math.sin(Math.toRadians(0.005)));
        double measured = Double.parseDouble(panelText(main, R.id.list_item_measurement_length).replace(" m", ""));
        // The allowed error is 0.5 % of the haversine value, about 3.4 m.
        assertEquals(haversine, measured, haversine * 0.005);
    }

    /**
     * Go to point: the typed point is shown, and the panel leads there from the GPS position,
     * 1 km south of it.
     */
    @Test
    public void leadsToATypedPointFromTheGpsPosition() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        tap(main, R.string.tool_goto_point);
        // The go-to-point dialog takes an easting and a northing in the project's EPSG:2180.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.goto_point_x)).setText("500000");
        ((EditText) dialog.findViewById(R.id.goto_point_y)).setText("400000");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The typed point is shown as the 1 km square centred on it.
        assertEquals("499500.0;399500.0;500500.0;400500.0", MapComponent.getInstance().getVisibleExtent().serialize());
        // Without a GPS position, the azimuth field shows the no-position text instead of a
        // bearing.
        assertEquals(main.getString(R.string.goto_point_no_position), panelText(main, R.id.list_item_info_goto_azimuth));

        // Starts GPS updates so the simulated fix reaches the map.
        MapComponent.getInstance().getGpsComponent().startUpdatingGps();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        // Longitude 19° is the central meridian of EPSG:2180, at easting 500000, so the fix lies
        // straight south of the typed point.
        location.setLatitude(51.457574455);
        location.setLongitude(19.0);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Advances the main looper's clock by two seconds, running whatever the fix posted with a
        // delay up to then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Seen from the fix, the target lies due north at 0°, 1000 m away.
        assertEquals("0.0°", panelText(main, R.id.list_item_info_goto_azimuth));
        assertEquals("1000.0 m", panelText(main, R.id.list_item_info_goto_distance));
    }

    /**
     * Identification lists the survey object at the tapped point with its attributes; an empty
     * place finds nothing.
     */
    @Test
    public void identifiesTheObjectAtTheTappedPoint() throws Exception {
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        SurveyLayers.add(resource("/shp/drzewa.shp"), "drzewa", "Drzewa");
        TMapMainActivity main = MapScreen.start(null).get();
        // A 300 m square centred on 500000, 400000, so the view's centre is that point.
        MapComponent.getInstance().zoomToExtent(new MapExtent(499850, 399850, 500150, 400150));
        View map = main.findViewById(R.id.map_view);
        tap(main, R.string.tool_identification);
        tapMap(map, map.getWidth() / 2f, map.getHeight() / 2f);

        // The results form an expandable list with one group per object found. Its children are
        // attribute rows holding a name and then a value.
        Dialog dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
        ExpandableListAdapter found = ((ExpandableListView) dialog.findViewById(R.id.identification_results)).getExpandableListAdapter();
        assertEquals(1, found.getGroupCount());
        assertEquals("Drzewa", ((IdentifiedGeometryObject) found.getGroup(0)).getHeading());
        boolean oak = false;
        for (int i = 0; i < found.getChildrenCount(0); i++) {
            String[] attribute = (String[]) found.getChild(0, i);
            // Any child row with nazwa equal to Dąb sets oak, and other rows leave it as it was.
            oak |= "nazwa".equals(attribute[0]) && "Dąb".equals(attribute[1]);
        }
        assertTrue(oak);

        // A tap at the view's corner must find nothing, and the tool answers with a toast.
        tapMap(map, 0, 0);
        assertEquals(main.getString(R.string.identification_nothing_found), ShadowToast.getTextOfLatestToast());
    }

    /**
     * With mTaks installed, the point's context tools offer mTaks, which opens on the address of
     * the subarea pressed.
     */
    @Test
    public void givesMtaksTheAddressOfThePressedSubarea() throws Exception {
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        // Adds a 300 m square subarea whose forest address is stored in adr_les.
        AMLDatabase.getInstance().exec("INSERT INTO wydz_pol (adr_les, Geometry) VALUES ('01-02-1-03-4-a-00', GeomFromText("
                + "'MULTIPOLYGON(((500000 400000, 500300 400000, 500300 400300, 500000 400300, 500000 400000)))', 2180))", null);
        ComponentName mtaks = new ComponentName("pl.com.taxusit.mtaks", "pl.com.taxusit.mtaks.MainActivity");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers a launchable mTaks activity with the package manager, so mTaks counts as
        // installed.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(mtaks);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(mtaks, launcher);
        TMapMainActivity main = MapScreen.start(null).get();
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 500300, 400300));

        View map = main.findViewById(R.id.map_view);
        // Long press at the view's centre, 500150, 400150, which lies inside the subarea.
        map.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, map.getWidth() / 2f, map.getHeight() / 2f, 0));
        map.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        ListView tools = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < tools.getCount(); i++) {
            if (main.getString(R.string.tool_mtaks_identification).equals(tools.getItemAtPosition(i))) {
                tools.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The tool starts mTaks with the pressed subarea's adr_les passed as an extra.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals("pl.com.taxusit.mtaks", opened.getComponent().getPackageName());
        assertEquals("01-02-1-03-4-a-00", opened.getStringExtra("mtaks_address_extra"));
    }

    /**
     * Search lists the subareas whose forest address holds the text typed and shows the one
     * picked.
     */
    @Test
    public void searchesASubareaByItsForestAddress() throws Exception {
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        // Adds two subareas far apart, of which only the second address contains 5-b.
        AMLDatabase.getInstance().exec("INSERT INTO wydz_pol (adr_les, Geometry) VALUES ('01-02-1-03-4-a-00', GeomFromText("
                + "'MULTIPOLYGON(((500000 400000, 500300 400000, 500300 400300, 500000 400000)))', 2180)), ('01-02-1-03-5-b-00', "
                + "GeomFromText('MULTIPOLYGON(((501000 401000, 501200 401000, 501200 401100, 501000 401000)))', 2180))", null);
        TMapMainActivity main = MapScreen.start(null).get();
        tap(main, R.string.tool_search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.search_text)).setText("5-b");
        ListView results = dialog.findViewById(R.id.search_results);
        // Setting the text filters the list straight away, leaving one row.
        assertEquals(1, results.getCount());
        results.performItemClick(null, 0, 0);
        // Picking the row shows the subarea's bounding box, 501000–501200 by 401000–401100.
        assertEquals("501000.0;401000.0;501200.0;401100.0", MapComponent.getInstance().getVisibleExtent().serialize());
    }

    /**
     * In landscape the toolbar's extent picker takes two tapped corners and announces the extent
     * with its outline, as the offline map takes them.
     */
    @Test
    @Config(qualifiers = "land")
    public void picksAnExtentFromTwoCorners() throws Exception {
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
        final Intent[] picked = new Intent[1];
        // Captures the broadcast the picker sends once two corners are taken.
        MapComponent.getInstance().getLocalBroadcastManager().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                picked[0] = intent;
            }
        }, new IntentFilter("mapView:extentPicked"));
        View map = main.findViewById(R.id.map_view);
        tap(main, R.string.tool_extent_picker);
        // The first tap is the top-right corner and the second the bottom-left, so together they
        // span the whole view.
        tapMap(map, map.getWidth(), 0);
        tapMap(map, 0, map.getHeight());

        // the landscape view shows the square kilometre's height, and as much more across as it is wider
        double minX = 500500 - 500.0 * map.getWidth() / map.getHeight();
        double maxX = 500500 + 500.0 * map.getWidth() / map.getHeight();
        // The broadcast extent is in the map's EPSG:3857, while the outline is in the project's
        // EPSG:2180 with six decimals. The EPSG code is sent as a separate extra.
        assertEquals(inOsmMapSystem(minX, 400000, maxX, 401000), ((MapExtent) picked[0].getParcelableExtra("mapExtent")).serialize());
        assertEquals(String.format(Locale.ENGLISH, "POLYGON((%1$.6f 400000.000000, %2$.6f 400000.000000, %2$.6f 401000.000000, "
                + "%1$.6f 401000.000000, %1$.6f 400000.000000))", minX, maxX), picked[0].getStringExtra("geometyParameter"));
        assertEquals(2180, picked[0].getIntExtra("geometryEPSG", 0));
    }

    /**
     * Main menu, Offline map: the extent picked opens the offline map dialog; its start downloads the tiles of the map's
     * tile, WMS and WMTS layers from the tile server stand-in for three scales, saves them as a
     * GeoPackage and adds its tables to the map as raster layers.
     */
    @Test
    public void downloadsTheOfflineMapOfAPickedExtent() throws Exception {
        StandIns.startAll();
        // An EPSG:3857 project whose map 1 gets a WMS layer and a WMTS layer served from the local
        // tile server, alongside its OpenStreetMap layer.
        MapProjectManager.openProject("offline", 3857, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        MetaDatabaseHelper helper = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        helper.getDaoFor(Layer.class).executeRaw("INSERT INTO wms_servers (id, name, url, version) VALUES (7, 'Orto', 'http://127.0.0.1:8642/wms/orto', '1.1.1')");
        helper.getDaoFor(Layer.class).executeRaw("INSERT INTO layer_wms (id, wms_server_id, crs, wms_layers, img_format) VALUES (7, 7, 3857, 'orto', 'image/png')");
        helper.getDaoFor(Layer.class).executeRaw("INSERT INTO layer_wmts (id, base_url, crs, wmts_layers, tile_matrix_set, tile_matrix_template, zoom_max)"
                + " VALUES (7, 'http://127.0.0.1:8642/wmts/relief', 3857, 'relief', 'EPSG:3857', 'EPSG:3857:{z}', 19)");
        // Both layer rows refer to data id 7, one typed WMS and one typed WMTS, matching the rows
        // just added to layer_wms and layer_wmts.
        helper.getDaoFor(Layer.class).executeRaw("INSERT INTO layer (id, layer_data_id, type, name) VALUES (201, 7, 'WMS', 'Orto'), (202, 7, 'WMTS', 'Relief')");
        // Both layers are added to map 1 as visible, with order keys 1 and 2.
        helper.getDaoFor(Layer.class).executeRaw("INSERT INTO map_layer (map_id, layer_id, name, visible, order_key) VALUES (1, 201, 'Orto', 1, 1), (1, 202, 'Relief', 1, 2)");
        TMapMainActivity main = MapScreen.start(null).get();
        // A 1000 m square in EPSG:3857. Fitted to the width, it fills the middle rows of the
        // portrait view.
        MapComponent.getInstance().zoomToExtent(new MapExtent(2335000, 6840000, 2336000, 6841000));
        View map = main.findViewById(R.id.map_view);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_offline_map));
        shadowOf(Looper.getMainLooper()).idle();
        // the square kilometre's corners: the view is as wide as the square, which sits in its middle
        tapMap(map, map.getWidth(), (map.getHeight() - map.getWidth()) / 2f);
        // With a 320 by 414 px view, the square's top edge is at row (414 − 320) / 2 = 47 and its
        // bottom edge at row (414 + 320) / 2 = 367.
        tapMap(map, 0, (map.getHeight() + map.getWidth()) / 2f);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Scales 15 to 17 make the three levels that the GeoPackage check below expects.
        assertEquals(15, start.getIntExtra("initScale", 0));
        assertEquals(17, start.getIntExtra("endScale", 0));
        // Robolectric only records the start, so the service is built here and given the recorded
        // intent directly.
        OfflineMapCreatorService service = Robolectric.buildService(OfflineMapCreatorService.class).create().get();
        service.onStartCommand(start, 0, 1);
        // Waits until the service has stopped running and has posted a toast.
        Projects.waitFor(() -> !OfflineMapCreatorService.isCurrentlyRunning() && ShadowToast.getLatestToast() != null);

        assertEquals(main.getString(R.string.offline_map_created), ShadowToast.getTextOfLatestToast());
        List<LayerRasterGeoPackage> added = helper.getDaoFor(LayerRasterGeoPackage.class).queryForAll();
        // One raster layer is added per tile table. All three tables are queried in the first
        // layer's GeoPackage file.
        assertEquals(3, added.size());
        SQLiteDatabase gpkg = SQLiteDatabase.openDatabase(added.get(0).getDb().getDbFile().getPath(), null, SQLiteDatabase.OPEN_READONLY);
        for (String table : new String[]{"OpenStreetMap", "Orto", "Relief"}) {
            // Three scales, each tile inside its level's matrix.
            try (Cursor levels = gpkg.rawQuery("SELECT COUNT(DISTINCT t.zoom_level), SUM(tile_column < matrix_width AND tile_row < matrix_height)"
                    + " = COUNT(*) FROM \"" + table + "\" t JOIN gpkg_tile_matrix m ON m.table_name = ? AND m.zoom_level = t.zoom_level", new String[]{table})) {
                levels.moveToFirst();
                // COUNT(DISTINCT zoom_level) counts the levels. The second value is 1 only when
                // every tile lies inside its matrix, hence "3|1".
                assertEquals(table, "3|1", levels.getInt(0) + "|" + levels.getInt(1));
            }
        }
        gpkg.close();
        helper.close();
    }

    /**
     * The toolbar's print asks for the storage permission, then picks the extent and opens the
     * print screen with it.
     */
    @Test
    public void printsThePickedExtent() throws Exception {
        Projects.forgetFileProviderRoots();
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
        View map = main.findViewById(R.id.map_view);
        tap(main, R.string.tool_print_map);
        // Printing first asks for the storage permission. The grant is then delivered by hand with
        // request code 9989.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(9989, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        // The taps are the top-right corner and then the bottom-left corner of the view.
        tapMap(map, map.getWidth(), 0);
        tapMap(map, 0, map.getHeight());

        Intent print = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(PdfPrintActivity.class.getName(), print.getComponent().getClassName());
        // The 1000 m width fills the view centred on 400500, which shows 1293.75 m down. That
        // gives 400500 ± 646.875, so 399853.125 to 401146.875, converted to EPSG:3857.
        assertEquals(inOsmMapSystem(500000, 399853.125, 501000, 401146.875), ((MapExtent) print.getParcelableExtra("mapExtent")).serialize());
        // Once the extent is taken, no custom tool is left running.
        assertEquals(null, ((MapView) map).getMapToolExecutor().getExecutingCustomTool());

        // The print screen writes the PDF, which the map then offers to open (SketchPdfTool) in a
        // viewer of PDF files that a content provider serves.
        ComponentName viewer = new ComponentName("test.pdf", "test.pdf.Viewer");
        // Registers an activity that views PDF content URIs, so the picker has a viewer to offer.
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(viewer);
        IntentFilter pdfFiles = new IntentFilter(Intent.ACTION_VIEW);
        pdfFiles.addCategory(Intent.CATEGORY_DEFAULT);
        pdfFiles.addDataType("application/pdf");
        pdfFiles.addDataScheme("content");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(viewer, pdfFiles);
        // The print screen's result code and intent are fed back to the main screen, as for
        // startActivityForResult.
        PdfPrintActivity printer = Robolectric.buildActivity(PdfPrintActivity.class, print).create().get();
        shadowOf(main).receiveResult(print, shadowOf(printer).getResultCode(), shadowOf(printer).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        IntentPicker picker = (IntentPicker) main.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        // The picker's list holds two entries for the PDF.
        assertEquals(2, listIn(picker.getDialog().getWindow().getDecorView()).getAdapter().getCount());
        String pdf = new String(Files.readAllBytes(new File(picker.getArguments().getString(IntentPicker.FILE_URI_KEY)).toPath()), StandardCharsets.US_ASCII);
        // The file is read as ASCII and must be a complete PDF 1.4 that names EPSG:3857.
        assertTrue(pdf.startsWith("%PDF-1.4") && pdf.contains("(EPSG:3857 ") && pdf.endsWith("%%EOF\n"));
    }

    /**
     * Searches a view tree depth-first for the first ListView and returns null when there is none.
     * For a view that is not a ViewGroup, the loop ends at once.
     */
    private static ListView listIn(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = listIn(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    /**
     * The extent of the project's system (EPSG:2180) in the system of the map shown (the seed's
     * OpenStreetMap, EPSG:3857).
     */
    private static String inOsmMapSystem(double minX, double minY, double maxX, double maxY) {
        // Transforms only the south-west and north-east corners from EPSG:2180 to 3857 and uses
        // them as the new extent's minimum and maximum.
        SRSTransformation toMap = new SRSTransformation(2180, 3857);
        MapPoint southWest = toMap.transform(new MapPoint(minX, minY));
        MapPoint northEast = toMap.transform(new MapPoint(maxX, maxY));
        return new MapExtent(southWest.x, southWest.y, northEast.x, northEast.y).serialize();
    }
}
