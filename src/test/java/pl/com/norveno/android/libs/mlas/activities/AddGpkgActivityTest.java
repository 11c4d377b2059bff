/*
 * Robolectric tests of adding a GeoPackage raster to the open project. pick goes through the main
 * menu's document request and returns the AddGpkgActivity that the main screen starts for the
 * chosen file. After a click on the import button, the tests read MetaDatabaseHelper to see which
 * MapLayer, GeoPackage and LayerRasterGeoPackage rows exist. They also check that the screen keeps
 * its rows over a turn, and follow the imported layer into LayerDetailsActivity, where its file is
 * moved to another folder. Further tests cover refusals: a wrong coordinate system, a file that is
 * no GeoPackage, and one already added. A last test registers a layer through GpkgHelper with no
 * screen at all.
 */
package pl.com.norveno.android.libs.mlas.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcel;
import android.support.v7.app.AlertDialog;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.activities.utils.GpkgHelper;
import pl.com.norveno.android.libs.mapdata.db.models.GeoPackage;
import pl.com.norveno.android.libs.mapdata.db.models.MapLayer;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerRasterGeoPackage;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.GeoPackages;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class AddGpkgActivityTest {

    @Before
    public void setUp() throws Exception {
        // External storage is reported as mounted, so the test files can be created under it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so background work of the screens ends
        // before the next step.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Projects.forgetFileProviderRoots();
        // Every test runs against the project "forest" in EPSG:2180, opened with no listener.
        MapProjectManager.openProject("forest", 2180, org.robolectric.RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
    }

    /**
     * Main menu, Add a GeoPackage: the user picks the file, and the screen opens on it.
     */
    private static AddGpkgActivity pick(File gpkg) throws Exception {
        return Robolectric.buildActivity(AddGpkgActivity.class, picked(gpkg)).setup().get();
    }

    private static Intent picked(File gpkg) throws Exception {
        TMapMainActivity main = MapScreen.start(null).get();
        // The menu item starts a document request. Answering it with RESULT_OK and a URI for the
        // file makes the main screen start AddGpkgActivity, whose intent is returned.
        main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_add_gpkg));
        Intent openDocument = shadowOf(main).getNextStartedActivity();
        shadowOf(main).receiveResult(openDocument, Activity.RESULT_OK, new Intent().setData(Projects.provide(main, gpkg)));
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * A file of three tables gets a row each, one below the other; a turn of the screen keeps the
     * rows and the names typed, and the layers get them.
     */
    @Test
    public void keepsTheRowsAndTheNamesTypedWhenTheScreenTurns() throws Exception {
        // The GeoPackage starts with one tile table; the loop below adds two more.
        File gpkg = GeoPackages.create(new File(Environment.getExternalStorageDirectory(), "Download/ortho.gpkg"), "ortho_2020", 3857);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(gpkg.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        for (String table : new String[]{"ortho_2021", "ortho_2022"}) {
            // The first contents row is copied under the new table name, which fills both
            // table_name and identifier.
            db.execSQL("INSERT INTO gpkg_contents SELECT ?, data_type, ?, description, last_change, min_x, min_y, max_x, max_y, srs_id"
                    + " FROM gpkg_contents LIMIT 1", new String[]{table, table});
            db.execSQL("INSERT INTO gpkg_tile_matrix_set SELECT ?, srs_id, min_x, min_y, max_x, max_y FROM gpkg_tile_matrix_set LIMIT 1",
                    new String[]{table});
            // A table name can't be a bound parameter, so it is joined into the SQL text.
            db.execSQL("CREATE TABLE " + table + " AS SELECT * FROM ortho_2020");
        }
        db.close();
        ActivityController<AddGpkgActivity> controller = Robolectric.buildActivity(AddGpkgActivity.class, picked(gpkg)).setup();
        ((TextView) controller.get().findViewById(103)).setText("Ortofotomapa 2022");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        Parcel parcel = Parcel.obtain();
        // Writing the saved state to a Parcel throws if anything saved cannot be parcelled, which
        // a plain Bundle would not reveal.
        state.writeToParcel(parcel, 0);
        parcel.recycle();
        controller.recreate();

        AddGpkgActivity activity = controller.get();
        // After the turn, row 3 is still placed below row 2, so the rows are rebuilt in order.
        assertEquals(2, ((RelativeLayout.LayoutParams) activity.findViewById(3).getLayoutParams()).getRule(RelativeLayout.BELOW));
        activity.findViewById(R.id.import_raster).performClick();
        Projects.waitFor(activity::isFinishing);
        MetaDatabaseHelper helper = new MetaDatabaseHelper(activity);
        try {
            // Exactly one layer carries the name typed before the turn, so the text survived
            // recreation and reached the import.
            assertEquals(1, helper.getDaoFor(MapLayer.class).queryForEq("name", "Ortofotomapa 2022").size());
        } finally {
            helper.close();
        }
    }

    @Test
    public void addsTheGeoPackagesTilesAsALayerOfTheMapAndShowsItsDetails() throws Exception {
        File gpkg = GeoPackages.create(new File(Environment.getExternalStorageDirectory(), "Download/ortho.gpkg"), "ortho_2020", 3857);
        AddGpkgActivity activity = pick(gpkg);
        // the name typed over the table's row (field id: row id 1 + 100)
        ((TextView) activity.findViewById(101)).setText("Ortofotomapa");
        activity.findViewById(R.id.import_raster).performClick();
        Projects.waitFor(activity::isFinishing);

        // A successful import finishes the screen with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        MetaDatabaseHelper helper = new MetaDatabaseHelper(activity);
        try {
            List<MapLayer> layers = helper.getDaoFor(MapLayer.class).queryForEq("name", "Ortofotomapa");
            assertEquals(1, layers.size());
            assertEquals("GP_RASTER", layers.get(0).getLayer().getType());
            // A layer added through the screen gets a style with SLD XML; GpkgHelper on its own
            // leaves the style null, as the last test shows.
            assertNotNull(layers.get(0).getStyle().getSldXml());
            GeoPackage geoPackage = helper.getDaoFor(GeoPackage.class).queryForAll().get(0);
            // The GeoPackage row is marked local and points at a file that exists.
            assertTrue(geoPackage.isGpkgLocal());
            assertTrue(geoPackage.getDbFile().isFile());
            LayerRasterGeoPackage data = helper.getDaoFor(LayerRasterGeoPackage.class).queryForAll().get(0);
            // The layer's extent is stored as four numbers joined by semicolons.
            assertEquals("500000.0;250000.0;501000.0;251000.0", data.getDataExtent());

            TMapMainActivity main = MapScreen.start(null).get();
            main.onOptionsItemSelected(new RoboMenuItem(pl.com.norveno.android.apps.tmap.R.id.main_menu_layer_details));
            ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
            Intent details = shadowOf(main).getNextStartedActivityForResult().intent;
            // The details screen receives the layer through the "mapLayerId" extra.
            assertEquals(layers.get(0).getId(), details.getIntExtra("mapLayerId", -1));
            LayerDetailsActivity detailsActivity = Robolectric.buildActivity(LayerDetailsActivity.class, details).setup().get();
            assertEquals(geoPackage.getDbFile().getName(),
                    ((TextView) detailsActivity.findViewById(R.id.file_name)).getText().toString());
            // A file inside the project is labelled with the in-project location text.
            assertEquals(detailsActivity.getString(R.string.file_location_in_project),
                    ((TextView) detailsActivity.findViewById(R.id.location_name)).getText().toString());
            // a layer of another kind has no details here
            MapLayer osm = helper.getDaoFor(MapLayer.class).queryForAll().stream()
                    .filter(layer -> !"GP_RASTER".equals(layer.getLayer().getType())).findFirst().get();
            // The same intent with the id of a layer that is not GP_RASTER finishes the details
            // screen at once.
            assertTrue(Robolectric.buildActivity(LayerDetailsActivity.class, new Intent(details).putExtra("mapLayerId", osm.getId()))
                    .setup().get().isFinishing());

            // Moved to a folder the user picks, the layer reads the file from there.
            File maps = new File(Environment.getExternalStorageDirectory(), "Maps");
            maps.mkdirs();
            // A one-byte file with the same name in the target folder forces the already-exists
            // dialog.
            Files.write(new File(maps, geoPackage.getDbFile().getName()).toPath(), new byte[]{1});
            detailsActivity.onFilePicked(maps);
            AlertDialog replace = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(detailsActivity.getString(R.string.storage_management_file_exists_msg),
                    ((TextView) replace.findViewById(android.R.id.message)).getText().toString());
            // The positive button confirms the replacement and starts the move.
            replace.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Projects.waitFor(detailsActivity::isFinishing);
            File moved = new File(maps, geoPackage.getDbFile().getName());
            assertTrue(moved.isFile());
            assertFalse(geoPackage.getDbFile().exists());
            // After the move, the old file is gone and the stored database name is the moved
            // file's absolute path.
            assertEquals(moved.getAbsolutePath(), helper.getDaoFor(GeoPackage.class).queryForAll().get(0).getDbName());
        } finally {
            helper.close();
        }
    }

    @Test
    public void aGeoPackageInAnotherSystemIsRefused() throws Exception {
        File gpkg = GeoPackages.create(new File(Environment.getExternalStorageDirectory(), "Download/world.gpkg"), "world", 2180);
        AddGpkgActivity activity = pick(gpkg);
        // The wait ends on either a toast or finishing, so the test learns the outcome whichever
        // comes first.
        Projects.waitFor(() -> ShadowToast.getTextOfLatestToast() != null || activity.isFinishing());
        assertEquals(activity.getString(R.string.add_raster_gpkg_invalid_srs), ShadowToast.getTextOfLatestToast());
        // The refused file is not copied into the current project's folder.
        assertFalse(new File(AppProperties.getInstance().getCurrentProjectPath(), "world.gpkg").exists());
    }

    /**
     * A file that is no GeoPackage, and a GeoPackage that the map holds already, are refused.
     */
    @Test
    public void aFileThatIsNoGeoPackageAndOneAddedBeforeAreRefused() throws Exception {
        File text = new File(Environment.getExternalStorageDirectory(), "Download/x.gpkg");
        text.getParentFile().mkdirs();
        // A plain-text file with a .gpkg name is refused as an invalid file.
        Files.write(text.toPath(), "no GeoPackage".getBytes(StandardCharsets.US_ASCII));
        AddGpkgActivity notGpkg = pick(text);
        Projects.waitFor(notGpkg::isFinishing);
        assertEquals(notGpkg.getString(R.string.add_raster_invalid_file), ShadowToast.getTextOfLatestToast());

        File gpkg = GeoPackages.create(new File(Environment.getExternalStorageDirectory(), "Download/ortho.gpkg"), "ortho_2020", 3857);
        AddGpkgActivity first = pick(gpkg);
        first.findViewById(R.id.import_raster).performClick();
        // The first pick of the valid file is imported.
        Projects.waitFor(first::isFinishing);
        AddGpkgActivity second = pick(gpkg);
        // The second pick of the same file finishes without any click, showing the already-added
        // message.
        Projects.waitFor(second::isFinishing);
        assertEquals(second.getString(R.string.add_raster_gpkg_already_added), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Without a screen, GpkgHelper registers the file's tiles as a layer named as its table, with no
     * style of its own, and refuses the file the second time.
     */
    @Test
    public void registersAGeoPackageWithoutAScreen() throws Exception {
        File gpkg = GeoPackages.create(new File(Environment.getExternalStorageDirectory(), "Download/ortho.gpkg"), "ortho_2021", 2180);
        MetaDatabaseHelper helper = new MetaDatabaseHelper(org.robolectric.RuntimeEnvironment.getApplication());
        try {
            // registerLayer returns true when it adds the layer, and the layer is named after the
            // file's table.
            assertTrue(new GpkgHelper(helper, org.robolectric.RuntimeEnvironment.getApplication()).registerLayer(gpkg.getPath()));
            List<MapLayer> layers = helper.getDaoFor(MapLayer.class).queryForEq("name", "ortho_2021");
            assertEquals(1, layers.size());
            assertEquals("GP_RASTER", layers.get(0).getLayer().getType());
            assertEquals(null, layers.get(0).getStyle());
            // A second registration of the same path returns false and adds no second layer.
            assertFalse(new GpkgHelper(helper, org.robolectric.RuntimeEnvironment.getApplication()).registerLayer(gpkg.getPath()));
            assertEquals(1, helper.getDaoFor(MapLayer.class).queryForEq("name", "ortho_2021").size());
        } finally {
            helper.close();
        }
    }
}
