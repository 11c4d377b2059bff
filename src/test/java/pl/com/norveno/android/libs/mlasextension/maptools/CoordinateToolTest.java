/*
 * Robolectric test of the coordinate tool. It opens a project, zooms the map to a 1000 m square,
 * and clicks the toolbar button whose content description is the tool's title. It then lays out
 * the info panel and reads the map and WGS 84 coordinates of the map centre.
 */
package pl.com.norveno.android.libs.mlasextension.maptools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.testutil.MapScreen;

@RunWith(RobolectricTestRunner.class)
public class CoordinateToolTest {

    /**
     * Reads the text of a view of the main activity by id; the cast fails if that view is not a
     * TextView.
     */
    private static String text(TMapMainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    /**
     * The coordinate button of the map's toolbar shows the centre of the map in PL-1992 and in
     * WGS 84.
     */
    @Test
    public void theToolbarsCoordinateToolShowsTheMapCentre() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        TMapMainActivity main = MapScreen.start(null).get();
        // The extent runs from 500000 to 501000 and from 400000 to 401000, so its centre is X
        // 500500, Y 400500, as asserted below.
        MapComponent.getInstance().zoomToExtent(new MapExtent(500000, 400000, 501000, 401000));
        ViewGroup toolbar = main.findViewById(R.id.map_toolbar);
        // Every child with a matching description is clicked. If none matches, the panel is never
        // filled and the assertions fail.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View button = toolbar.getChildAt(i);
            if (main.getString(R.string.measure_coord_tool_title).contentEquals(button.getContentDescription())) {
                button.performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        View panels = main.findViewById(R.id.map_info_panel);
        // Measured at exactly 600 px wide and at most 800 px high, then laid out, so the panel's
        // views go through a layout pass before their texts are read.
        panels.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        panels.layout(0, 0, 600, 800);

        assertEquals("X: 500500.00", text(main, R.id.list_item_info_coords_map_x));
        assertEquals("Y: 400500.00", text(main, R.id.list_item_info_coords_map_y));
        assertEquals("φ: 51.471066°", text(main, R.id.list_item_info_coords_wgs_lat));
        assertEquals("λ: 19.007201°", text(main, R.id.list_item_info_coords_wgs_long));
    }
}
