/*
 * Drives the project dialogs from the main menu through three flows: opening another local
 * project, importing a project zip picked from storage, and exporting the current project to a zip
 * that is shared. The import passes through the picker result, DownloadFileFromUriActivity and
 * ProjectManagementActivity. Robolectric only records started activities and results, so the tests
 * pass each intent and result back to main by hand, in the order the app would receive them. Each
 * test starts from a fresh main screen built in setUp.
 */
package pl.com.norveno.android.apps.tmap.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.ProjectManagementActivity;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class ProjectDialogsTest {
    /**
     * Built anew in setUp for each test.
     */
    private TMapMainActivity main;

    @Before
    public void setUp() throws Exception {
        // Clears file provider roots kept from earlier tests before this test's main screen
        // starts.
        Projects.forgetFileProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        main = MapScreen.start(null).get();
    }

    @Test
    public void opensAnotherProjectFromTheMainScreen() {
        Projects.create("forest", 2180);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_open_project));
        // Dialog fragments are committed asynchronously; running the pending transactions makes
        // the dialog findable by its tag at once.
        main.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("openProjectDialog");
        ListView projects = dialog.getView().findViewById(R.id.local_projects_list);
        // One entry is expected: the forest project just created.
        assertEquals(1, projects.getAdapter().getCount());

        // Idling the looper lets the posted project switch finish before the current project is
        // read.
        projects.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("forest", AppProperties.getInstance().getCurrentProjectName());
        assertEquals(2180, AppProperties.getInstance().getProjectEpsg());
    }

    /**
     * Open a project, Pick a file: the zip picked, here one whose name has no extension, is copied
     * into the app, imported and opened under its name.
     */
    @Test
    public void opensAProjectZipPickedFromStorage() throws Exception {
        Projects.create("forest", 2180);
        // The file has no .zip extension, and the imported project still takes the name oak.
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/oak");
        picked.getParentFile().mkdirs();
        Files.copy(MapProjectExporter.zipProject("forest").toPath(), picked.toPath());
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_open_project));
        main.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("openProjectDialog");
        dialog.getView().findViewById(R.id.pick_file_btn).performClick();
        // The picker's request is answered with a content uri for the file, as a document picker
        // would return it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Projects.provide(main, picked)));

        // Main then starts DownloadFileFromUriActivity to copy the uri's content into the app;
        // that activity's result is handed back to main once it finishes.
        Intent copy = shadowOf(main).getNextStartedActivity();
        DownloadFileFromUriActivity downloader = Robolectric.buildActivity(DownloadFileFromUriActivity.class, copy).setup().get();
        Projects.waitFor(downloader::isFinishing);
        shadowOf(main).receiveResult(copy, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
        // After the copy, main starts an ACTION_VIEW intent, which ProjectManagementActivity
        // handles to import and open the zip.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        ProjectManagementActivity projects = Robolectric.buildActivity(ProjectManagementActivity.class, open).setup().get();
        Projects.waitFor(projects::isFinishing);

        assertEquals("oak", AppProperties.getInstance().getCurrentProjectName());
    }

    @Test
    public void exportsTheCurrentProjectAndSharesTheZip() throws Exception {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_export_project));
        main.getFragmentManager().executePendingTransactions();
        DialogFragment dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("projectExporterDialog");
        dialog.getView().findViewById(R.id.export_btn).performClick();

        // The one-element array lets the lambda store the intent it polls for, since a captured
        // local must be effectively final.
        Intent[] shared = new Intent[1];
        Projects.waitFor(() -> (shared[0] = shadowOf(main).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_SEND, shared[0].getAction());
        // EXTRA_STREAM carries a uri whose path names the zip; the current project is default, so
        // the file is default.zip.
        File zip = new File(((Uri) shared[0].getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertTrue(zip.getName().equals("default.zip"));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("prj"));
        }

        // closed while the export runs, the dialog shares nothing
        List<Runnable> tasks = new ArrayList<>();
        // From here on, AsyncTasks are queued instead of run, so the dialog can be dismissed while
        // its export is still pending.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_export_project));
        main.getFragmentManager().executePendingTransactions();
        dialog = (DialogFragment) main.getFragmentManager().findFragmentByTag("projectExporterDialog");
        dialog.getView().findViewById(R.id.export_btn).performClick();
        dialog.dismiss();
        main.getFragmentManager().executePendingTransactions();
        // The queued export runs only after the dismissal, so the null check shows that a finished
        // export is not shared once its dialog is gone.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
