/*
 * Checks the demo project screen end to end: a locally created project is zipped into a temporary
 * folder together with a description file, the folder is given to StandIns.TCLOUD, and the
 * activity is expected to list that zip as one demo project. A tap on the row's download button
 * then has to unpack it into a new local project and disable the button. Each wait depends on the
 * asynchronous work started by the step before it, so the steps must run in this order.
 */
package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.testutil.Projects;
import standins.StandIns;

@RunWith(RobolectricTestRunner.class)
public class TCloudDemoProjectsActivityTest {
    /**
     * Recreated for each test and deleted after it; its root holds the only files the demo list is
     * expected to show.
     */
    @Rule
    public TemporaryFolder tcloud = new TemporaryFolder();

    @Test
    public void listsTheDemoProjectsAndDownloadsOneIntoAProject() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The project exists only to be zipped. Its EPSG 2180 reappears in the downloaded
        // project's prj file, which ties the download to this zip.
        Projects.create("forest", 2180);
        Files.copy(MapProjectExporter.zipProject("forest").toPath(), tcloud.getRoot().toPath().resolve("oak_demo.zip"));
        // The txt file next to the zip carries the description. The row later shows it without the
        // trailing newline.
        Files.write(tcloud.getRoot().toPath().resolve("oak_demo.txt"), "Oak stands\n".getBytes());
        StandIns.TCLOUD.setFolder(tcloud.getRoot());
        StandIns.startAll();

        // oak_demo is not among the existing project names, so its download button starts enabled.
        Intent intent = new Intent().putStringArrayListExtra("existingProjects", new ArrayList<>(Arrays.asList("default", "forest")));
        TCloudDemoProjectsActivity activity = Robolectric.buildActivity(TCloudDemoProjectsActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.demo_projects_list);
        // The list turns visible only after the listing has loaded, so the adapter is read only
        // after this wait.
        Projects.waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("oak_demo", ((TextView) row.findViewById(R.id.project_name)).getText().toString());
        assertEquals("Oak stands", ((TextView) row.findViewById(R.id.project_desc)).getText().toString());

        row.findViewById(R.id.download_btn).performClick();
        File project = Projects.dir("oak_demo");
        // A meta.db file alone is not enough; the progress dialog tagged dialog must also be gone
        // before the prj file and the row are checked.
        Projects.waitFor(() -> new File(project, "meta.db").isFile() && activity.getFragmentManager().findFragmentByTag("dialog") == null);

        assertEquals("2180", new String(Files.readAllBytes(new File(project, "prj").toPath())));
        // The row is rebuilt from the adapter, so the button state reflects the finished download.
        assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.download_btn).isClickable());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }
}
