/*
 * Tests NewProjectActivity's form. The first test picks a coordinate system from a list dialog and
 * creates the project on a background task. It recreates the activity while that task is still
 * pending, then checks the files written and the hand-off to the map-layer choice and back. The
 * second test checks that a name already in use, or one with a forbidden character, is not
 * accepted.
 */
package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.mlas.activities.MapLayerConfigActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class NewProjectActivityTest {

    @Test
    public void createsTheProjectInThePickedSystemAndOpensTheMapChoice() throws Exception {
        List<Runnable> tasks = new ArrayList<>();
        // Background work is queued instead of run, so the activity can be recreated while
        // creation is still in flight.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ActivityController<NewProjectActivity> controller = Robolectric.buildActivity(NewProjectActivity.class).setup();
        NewProjectActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.project_name_input)).setText("forest_2");

        activity.findViewById(R.id.selectEpsg).performClick();
        // Idling lets the picker dialog show before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        ListView epsgList = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Picks the third entry (position 2); the prj file checked below then holds "2180", the
        // code this entry stands for.
        epsgList.performItemClick(null, 2, 2);
        activity.findViewById(R.id.create_project).performClick();
        // the screen turns while the project is created
        controller.recreate();
        activity = controller.get();
        // Each task runs and then the main looper is idled, so results posted back run before the
        // next task. Tasks queued meanwhile are picked up too.
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once creation finishes, the progress dialog fragment must be gone from the new instance.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG));

        File project = new File(AppProperties.getInstance().getProjectsPath(), "forest_2");
        assertEquals("2180", new String(Files.readAllBytes(new File(project, "prj").toPath())));
        assertEquals("forest_2", AppProperties.getInstance().getCurrentProjectName());
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(new File(project, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(19, meta.getVersion());
        meta.close();
        // A non-empty data.sqlite shows that the project's data file was actually written, not
        // just created empty.
        assertTrue(new File(project, "data.sqlite").length() > 0);

        Intent mapChoice = shadowOf(activity).getNextStartedActivity();
        assertEquals(MapLayerConfigActivity.class.getName(), mapChoice.getComponent().getClassName());
        assertTrue(mapChoice.getBooleanExtra("newMapRequest", false));

        // Simulates the map-layer screen returning OK without escaping. Only then does the
        // activity finish with RESULT_OK and the new name.
        shadowOf(activity).receiveResult(mapChoice, Activity.RESULT_OK, new Intent().putExtra("escapeWithoutMap", false));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("forest_2", shadowOf(activity).getResultIntent().getStringExtra(NewProjectActivity.NEW_PROJECT_NAME_RESULT_KEY));
    }

    @Test
    public void anExistingNameOrABadCharacterIsRefused() {
        NewProjectActivity activity = Robolectric.buildActivity(NewProjectActivity.class).setup().get();
        EditText name = activity.findViewById(R.id.project_name_input);
        // "default" already exists from first start, so this name must be rejected.
        name.setText("default");
        activity.findViewById(R.id.create_project).performClick();
        assertNotNull(name.getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A refused name leaves the current project as it was.
        assertEquals("default", AppProperties.getInstance().getCurrentProjectName());

        // Typing a name with a space leaves the field empty: the whole entry is dropped, not just
        // the space.
        name.setText("my project");
        assertEquals("", name.getText().toString());
    }
}
