/*
 * Builds a small road database in the open project, then opens the main map screen and fires road
 * identification at screen points through the map's local broadcast. The database holds one
 * measured road section, its road, the dictionaries for ownership, kind, class and surface
 * condition, and two surface records. The identify helper lets the main looper run, then reads the
 * results passed to the road info dialog. Each test zooms first, so the screen point it sends
 * lands on a known map coordinate.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.roadidentificationtool;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.amldata.IdentifiedGeometryObject;
import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.testutil.MapScreen;

/**
 * Road identification at a point of the map ("mapView:startRoadIdentification"): the road section
 * nearest to it in the road tables, the road, its kilometrage from the section's measures, and the
 * surface records at that kilometrage.
 */
@RunWith(RobolectricTestRunner.class)
public class RoadIdentificationToolTest {
    private TMapMainActivity main;
    private View map;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTask work runs on the calling thread, so the identification's queries finish inside
        // the looper idle in identify.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("roads", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        AMLDatabase db = AMLDatabase.getInstance();
        db.exec("CREATE TABLE d_odcinek (PK_UID INTEGER PRIMARY KEY, id_odcinka INTEGER, nr_drogi TEXT, nr_nadl INTEGER, km_global INTEGER)", null);
        // Adds an XYM line column. The section below has M 0 at its west end and M 1000 at its
        // east end, so one measure unit equals one metre of its 1000 m length.
        db.exec("SELECT AddGeometryColumn('d_odcinek', 'Geometry', 2180, 'LINESTRING', 'XYM')", null);
        // The section's road number has a trailing space that the road table's number lacks. The
        // expected heading and road attributes still require the two to match.
        db.exec("INSERT INTO d_odcinek (id_odcinka, nr_drogi, nr_nadl, km_global, Geometry) VALUES (7, '12/3 ', 1, 2,"
                + " GeomFromText('LINESTRINGM(500000 400000 0, 501000 400000 1000)', 2180))", null);
        db.exec("CREATE TABLE d_droga (nr_drogi TEXT, nr_nadl TEXT, wlasn_k TEXT, rodz_dr_k TEXT, klasa_dr_k TEXT, nazwa_dr TEXT)", null);
        db.exec("INSERT INTO d_droga VALUES ('12/3', '1', 'LP', 'L', NULL, 'Leśna')", null);
        db.exec("CREATE TABLE d_wlasn_sl (wlasn_k TEXT, wlasn_op TEXT)", null);
        db.exec("INSERT INTO d_wlasn_sl VALUES ('LP', 'State forests')", null);
        db.exec("CREATE TABLE d_rodz_dr_sl (rodz_dr_k TEXT, rodz_dr_op TEXT)", null);
        db.exec("INSERT INTO d_rodz_dr_sl VALUES ('L', 'Forest road')", null);
        // The class dictionary stays empty and the road's class is NULL, and the expected
        // attribute list has no class entry.
        db.exec("CREATE TABLE d_klasa_dr_sl (klasa_dr_k TEXT, klasa_dr_op TEXT)", null);
        db.exec("CREATE TABLE d_stan_naw (id_odcinka INTEGER, km_od INTEGER, km_do INTEGER, stan_k TEXT)", null);
        // Two surface records cover measures 0–400 and 400–1000 of section 7, so a point at
        // measure 600 falls in the second one, 'Z'.
        db.exec("INSERT INTO d_stan_naw VALUES (7, 0, 400, 'D'), (7, 400, 1000, 'Z')", null);
        db.exec("CREATE TABLE d_stan_sl (stan_k TEXT, stan_op TEXT)", null);
        db.exec("INSERT INTO d_stan_sl VALUES ('D', 'Good'), ('Z', 'Poor')", null);
        main = MapScreen.start(null).get();
        map = main.findViewById(R.id.map_view);
    }

    /**
     * Returns the results handed to the road info dialog, or an empty list when no fragment tagged
     * "dialog" was shown after the looper ran.
     */
    private List<IdentifiedGeometryObject> identify(float x, float y) throws Exception {
        MapComponent.getInstance().getLocalBroadcastManager().sendBroadcast(new Intent("mapView:startRoadIdentification")
                .putExtra("singleShowMode", true).putExtra("centerPoint", new PointF(x, y)));
        // Delivers the broadcast and runs what it posts, so the dialog exists before the fragment
        // lookup.
        shadowOf(Looper.getMainLooper()).idle();
        IdentifiedRoadInfoDialog dialog = (IdentifiedRoadInfoDialog) main.getSupportFragmentManager().findFragmentByTag("dialog");
        return dialog == null ? new ArrayList<IdentifiedGeometryObject>() : dialog.getArguments().<IdentifiedGeometryObject>getParcelableArrayList("searchResultKey");
    }

    @Test
    public void identifiesTheRoadAndItsRecordsAtThePointsKilometrage() throws Exception {
        // The 1000 m square is fitted to the view's width and centred on northing 400000, so the
        // middle row lies on the section. At 0.6 of the width the point is at easting 500600,
        // which is measure 600.
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 399500, 501000, 400500));
        List<IdentifiedGeometryObject> found = identify(map.getWidth() * 0.6f, map.getHeight() / 2f);

        assertEquals(2, found.size());
        assertEquals("Road: 12/3", found.get(0).getHeading());
        List<String> road = new ArrayList<>();
        for (String[] attribute : found.get(0).getAttributes()) {
            road.add(attribute[2] + "=" + attribute[1]);
        }
        // Ownership and kind are named through the dictionaries from the road's codes. The
        // kilometrage combines the point's measure, 600, with the section's km_global of 2.
        assertEquals(List.of("Ownership=State forests", "Kind=Forest road", "Road number=12/3", "Name=Leśna", "Kilometrage=600.0+2"), road);
        // The second result is the surface record whose range holds 600, named through d_stan_sl.
        assertEquals("Surface condition: Poor", found.get(1).getHeading());
    }

    @Test
    public void aPointAwayFromTheRoadsFindsNoSection() throws Exception {
        // This extent lies far from the section, so nothing is under the view's centre: no dialog
        // is shown and a no-data toast appears.
        MapComponent.getInstance().zoomToExtent(new MapExtent(600000, 300000, 601000, 301000));
        assertEquals(List.of(), identify(map.getWidth() / 2f, map.getHeight() / 2f));
        assertEquals(main.getString(R.string.road_identification_tool_no_data), ShadowToast.getTextOfLatestToast());
    }
}
