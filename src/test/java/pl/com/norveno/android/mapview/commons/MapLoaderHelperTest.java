/*
 * Runs the main screen under Robolectric against the project opened in setUp and checks what map
 * loading leaves in AppProperties and on MapComponent, then calls
 * MapLoaderHelper.getMapLocationParams directly on stored placements. The first test needs its
 * steps in order: the placement is set through zoomToExtent, the activity is destroyed, the map is
 * moved away, and a second start must bring the first placement back. Both tests share the
 * AppProperties and MapComponent singletons, so each step reads back what the step before it wrote
 * there.
 */
package pl.com.norveno.android.mapview.commons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.geo.MapPoint;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.testutil.MapScreen;

/**
 * Loading the map on the main screen: the databases and a map that exists, the attribution, and
 * the last placement kept when the screen goes and shown when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class MapLoaderHelperTest {

    @Before
    public void setUp() {
        // Storage is reported as mounted before the project is opened, so opening it runs with
        // storage available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
    }

    @Test
    public void theMainScreenLoadsAMapThatExistsAndComesBackWhereItWasLeft() throws Exception {
        // 42 is stored as the selected map, yet after start the selected id is asserted to be 1,
        // so this stored id is replaced by map 1 during loading.
        AppProperties.getInstance().setSelectedMapId(42);
        ActivityController<TMapMainActivity> controller = MapScreen.start(null);
        TextView attribution = controller.get().findViewById(R.id.map_attribution);

        assertEquals(1, AppProperties.getInstance().getSelectedMapId());
        // The selected map is in 3857 while the project was opened in 2180, and the project's
        // proj4 definition is a transverse Mercator one.
        assertEquals(3857, AppProperties.getInstance().getSelectedMapCrs());
        assertTrue(AppProperties.getInstance().getProjectProj4Def().contains("+proj=tmerc"));
        assertEquals(View.VISIBLE, attribution.getVisibility());
        assertEquals("© OpenStreetMap contributors", attribution.getText().toString());

        // A 1000 by 1000 extent centred on (500500, 400500); its resolution is kept to compare
        // after the restart.
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
        double resolution = MapComponent.getInstance().getResolution();
        // Destroying the screen stores the placement; the zoom on the next line comes after that
        // and must not survive the second start.
        controller.pause().stop().destroy();
        MapComponent.getInstance().zoomToExtent(new MapExtent(600000, 300000, 700000, 400000));
        MapScreen.start(null);

        MapPoint center = MapComponent.getInstance().getVisibleExtent().getCenter();
        // Within one unit of the centre set before destroy, not of the later extent, whose centre
        // is (650000, 350000).
        assertEquals(500500, center.x, 1);
        assertEquals(400500, center.y, 1);
        // the placement keeps the map's nearest scale level
        double ratio = MapComponent.getInstance().getResolution() / resolution;
        assertTrue(ratio > 0.5 && ratio < 2);
    }

    /**
     * A placement kept in another system is brought into the map's, its resolution with it; one
     * that the map's system cannot hold gives the system's full extent and no scale.
     */
    @Test
    public void aPlacementFromAnotherSystemIsReprojectedOrDropped() {
        // Arguments as used here are x, y, resolution and system: 2 units per pixel at (500000,
        // 400000) in 2180, read back for a map in 4326.
        AppProperties.getInstance().setLastMapPlacement(500000, 400000, 2, 2180);
        MapLoaderHelper.MapViewportParams params = MapLoaderHelper.getMapLocationParams(4326);
        assertEquals(19.0, params.mapExtent.getCenter().x, 0.01);
        assertEquals(51.46, params.mapExtent.getCenter().y, 0.01);
        // The resolution is converted along with the point: 2 / 69700 is about 2.87e-5 per pixel,
        // accepted within 5 percent of that.
        assertEquals(2.0 / 69700, params.estimatedScale, 2.0 / 69700 * 0.05);

        AppProperties.getInstance().setLastMapPlacement(-120, 40, 0.001, 4326);
        // A point at (-120, 40) in 4326 is asked for in 2180, and the expected result is no scale
        // (-1) with an extent wider than 600000.
        params = MapLoaderHelper.getMapLocationParams(2180);
        assertEquals(-1, params.estimatedScale, 0);
        assertTrue(params.mapExtent.getWidth() > 600000);

        AppProperties.getInstance().setLastMapPlacement(0, 0, -1, 2180);
        // A negative resolution in the same system gives no extent at all, rather than the
        // system's full extent.
        assertNull(MapLoaderHelper.getMapLocationParams(2180).mapExtent);
    }
}
