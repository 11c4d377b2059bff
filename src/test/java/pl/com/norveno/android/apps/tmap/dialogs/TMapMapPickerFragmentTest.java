/*
 * Checks the map picker opened from the main menu. It must be titled with the current project's
 * name and list that project's public maps, and picking one must store its id and CRS as the
 * selected map. The project and an extra map are created before the main screen starts, so the
 * screen reads them at launch.
 */
package pl.com.norveno.android.apps.tmap.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.Map;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlas.dialogs.MapPickerFragment;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.MapScreen;

@RunWith(RobolectricTestRunner.class)
public class TMapMapPickerFragmentTest {

    /**
     * Main menu, Choose the map: the dialog is titled with the project and lists its public maps;
     * the one picked becomes the map the screen shows.
     */
    @Test
    public void picksTheMapTheMainScreenShows() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Opening twomaps makes it the current project, so the helper below writes into its meta
        // database.
        MapProjectManager.openProject("twomaps", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        MetaDatabaseHelper helper = new MetaDatabaseHelper(RuntimeEnvironment.getApplication());
        Map second = new Map("Forest roads", 2180);
        helper.getDaoFor(Map.class).create(second);
        // The expected count is read back rather than fixed, because the new project already holds
        // maps of its own; only maps with private false are counted.
        int maps = helper.getDaoFor(Map.class).queryBuilder().where().eq("private", false).query().size();
        helper.close();

        ActivityController<TMapMainActivity> controller = MapScreen.start(null);
        controller.get().onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_maps));
        // The picker is shown through work posted to the main looper, so the looper is idled
        // before the fragment is looked up by its tag.
        ShadowLooper.idleMainLooper();
        MapPickerFragment picker = (MapPickerFragment) controller.get().getSupportFragmentManager().findFragmentByTag(MapPickerFragment.TAG);
        AlertDialog dialog = (AlertDialog) picker.getDialog();
        assertTrue(dialog.isShowing());
        // The title view's id is looked up by the name alertTitle at run time, not through the
        // app's R class.
        int title = dialog.getContext().getResources().getIdentifier("alertTitle", "id", dialog.getContext().getPackageName());
        assertEquals("twomaps", ((TextView) dialog.findViewById(title)).getText().toString());
        ListView list = dialog.getListView();
        assertEquals(maps, list.getAdapter().getCount());
        // The map created last is expected at the end of the list; with 2 public maps that is
        // index 1.
        assertEquals("Forest roads", list.getAdapter().getItem(maps - 1));

        list.performItemClick(list.getAdapter().getView(maps - 1, null, list), maps - 1, maps - 1);
        ShadowLooper.idleMainLooper();

        // create fills in the map's id, so the selection can be compared with it; its 2180 becomes
        // the selected map CRS.
        assertEquals(second.getId(), AppProperties.getInstance().getSelectedMapId());
        assertEquals(2180, AppProperties.getInstance().getSelectedMapCrs());
    }
}
