/*
 * Tests the project list screen: opening, copying, sharing as a zip, removing and importing
 * projects, and refusing broken or newer ones. Each test first creates projects on disk through
 * the Projects helper, then starts the activity with start(). It finds rows by project name with
 * position(), and drives a row's long-press popup with chooseOption(). AsyncTask work runs at once
 * on the calling thread unless a test queues it itself, so idling the main looper is enough to
 * finish most operations.
 */
package pl.com.norveno.android.apps.tmap.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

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
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.mapdata.projects.ProjectItem;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class ProjectManagementActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test, together with mounting storage, so each test begins from the
        // same setup.
        Projects.forgetFileProviderRoots();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Runnable::run executes each background task synchronously on the thread that submits it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    private static ProjectManagementActivity start(Intent intent) {
        ActivityController<ProjectManagementActivity> controller = Robolectric.buildActivity(ProjectManagementActivity.class, intent).setup();
        // Idling runs work posted while loading the list, so the adapter is filled before a test
        // reads it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /**
     * Linear search over the adapter by ProjectItem.name. A missing name fails the test with that
     * name instead of returning -1.
     */
    private static int position(ProjectManagementActivity activity, String name) {
        ListView list = activity.findViewById(R.id.projects_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((ProjectItem) list.getAdapter().getItem(i)).name.equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    private static void click(ProjectManagementActivity activity, String name) {
        ListView list = activity.findViewById(R.id.projects_list);
        int i = position(activity, name);
        // A real row view from getView is passed, so the item click listener gets a view rather
        // than null.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, 0);
    }

    private static void chooseOption(ProjectManagementActivity activity, String name, int optionId) {
        ListView list = activity.findViewById(R.id.projects_list);
        int i = position(activity, name);
        // The long-click handler is called directly; it is what opens the popup read below.
        activity.onItemLongClick(list, list.getAdapter().getView(i, null, list), i, 0);
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // findItem returns null when the popup has no item with this id, so optionId must belong
        // to that menu.
        MenuItem item = popup.getMenu().findItem(optionId);
        // Calls the popup's click listener directly, as a tap on the item would, then idles to run
        // the work it posts.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The Uri under which a document provider serves the file the user picks.
     */
    private static ListView findList(android.view.View view) {
        // Depth-first search of the view tree in child order. It returns the first ListView found,
        // or null when there is none; it is used to reach the list inside the share picker's
        // dialog.
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    @Test
    public void listsProjectsAndOpensTheOnePicked() {
        Projects.create("forest", 2180);
        ProjectManagementActivity activity = start(new Intent());
        // Two rows: "default", created at first start, and "forest".
        assertEquals(2, ((ListView) activity.findViewById(R.id.projects_list)).getAdapter().getCount());

        click(activity, "forest");

        assertEquals("forest", AppProperties.getInstance().getCurrentProjectName());
        assertEquals(2180, AppProperties.getInstance().getProjectEpsg());
        assertTrue(activity.isFinishing());
        // The picked name comes back in the result so the caller can switch to it.
        assertEquals("forest", shadowOf(activity).getResultIntent().getStringExtra(ProjectManagementActivity.CHANGED_PROJECT_NAME_RESULT));
    }

    @Test
    public void refusesCorruptAndNewerProjects() {
        // An empty directory has none of a project's files, which is what makes it count as
        // corrupted.
        File broken = Projects.dir("broken");
        broken.mkdirs();
        File newer = Projects.create("newer", 4326);
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(new File(newer, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Version 20 is above the 19 that projects are created with, so this project counts as
        // newer than the app.
        meta.setVersion(20);
        meta.close();
        ProjectManagementActivity activity = start(new Intent());

        click(activity, "broken");
        assertEquals(activity.getString(R.string.project_mgmt_project_corrupted), ShadowToast.getTextOfLatestToast());
        click(activity, "newer");
        // Neither refusal switches the project or closes the screen; the newer one is answered
        // with a dialog.
        assertEquals("default", AppProperties.getInstance().getCurrentProjectName());
        assertFalse(activity.isFinishing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void copiesAProjectUnderTheNameGiven() throws Exception {
        Projects.create("forest", 2180);
        ProjectManagementActivity activity = start(new Intent());

        chooseOption(activity, "forest", R.id.project_menu_copy);
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The proposed name is the source name with "_copy" appended; accepting it unchanged
        // copies into forest_copy.
        assertEquals("forest_copy", ((android.widget.EditText) nameDialog.findViewById(R.id.dialog_project_name_textview)).getText().toString());
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("2180", new String(Files.readAllBytes(new File(Projects.dir("forest_copy"), "prj").toPath())));
        assertTrue(new File(Projects.dir("forest_copy"), "meta.db").isFile());
        // The copy appears in the list right away: default, forest and forest_copy.
        assertEquals(3, ((ListView) activity.findViewById(R.id.projects_list)).getAdapter().getCount());
    }

    @Test
    public void exportsAProjectAsAZipToShareAndWarnsOfExternalGeoPackages() throws Exception {
        File forest = Projects.create("forest", 2180);
        ProjectManagementActivity activity = start(new Intent());

        chooseOption(activity, "forest", R.id.project_menu_share);
        IntentPicker picker = (IntentPicker) activity.getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment");
        assertNotNull(picker);
        // The picker's arguments carry the path of the exported zip under FILE_URI_KEY.
        File zip = new File(picker.getArguments().getString(IntentPicker.FILE_URI_KEY));
        try (ZipFile zipFile = new ZipFile(zip)) {
            assertNotNull(zipFile.getEntry("meta.db"));
            assertNotNull(zipFile.getEntry("data.sqlite"));
        }

        // "save on the device": the user picks where, and the zip is written there
        ListView targets = findList(picker.getDialog().getWindow().getDecorView());
        // Position 0 is the save-on-device target, which asks the system to create a document.
        targets.performItemClick(null, 0, 0);
        Intent createDocument = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, createDocument.getAction());
        File saved = new File(Environment.getExternalStorageDirectory(), "Documents/forest.zip");
        saved.getParentFile().mkdirs();
        // The test supplies the chosen document as a Uri served by a file provider over a real
        // file, so the upload can write to it.
        shadowOf(activity).receiveResult(createDocument, Activity.RESULT_OK, new Intent().setData(Projects.provide(activity, saved)));
        Intent upload = shadowOf(activity).getNextStartedActivity();
        // The activity hands the upload to UploadFileToUriActivity; running that activity writes
        // the zip into the chosen file.
        Robolectric.buildActivity(pl.com.norveno.android.libs.commons.filepicker.UploadFileToUriActivity.class, upload).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Equal lengths show that the whole zip was copied into the chosen file.
        assertEquals(zip.length(), saved.length());

        // an export that ends once the screen has gone to the background still offers its zip
        ActivityController<ProjectManagementActivity> background = Robolectric.buildActivity(ProjectManagementActivity.class).setup();
        List<Runnable> tasks = new ArrayList<>();
        // From here on, tasks are queued so the export can finish after the screen has stopped.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        chooseOption(background.get(), "forest", R.id.project_menu_share);
        // Saving instance state before the export finishes is the case where a fragment
        // transaction can no longer be committed normally. The picker must still end up attached.
        background.pause().stop().saveInstanceState(new android.os.Bundle());
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(background.get().getSupportFragmentManager().findFragmentByTag("intent_picker_dialog_fragment"));

        SQLiteDatabase meta = SQLiteDatabase.openDatabase(new File(forest, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // A GeoPackage registered by a path outside the project directory would not travel inside
        // the zip.
        meta.execSQL("INSERT INTO geo_package (db_name) VALUES ('/sdcard/maps/ortho.gpkg')");
        meta.close();
        // Uses the first, still resumed activity, so its dialog is the latest one shown.
        chooseOption(activity, "forest", R.id.project_menu_share);
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        // Instead of the picker, sharing now shows a warning whose message names the external
        // GeoPackage problem.
        assertEquals(activity.getString(R.string.project_mgmt_external_gpkg),
                ((android.widget.TextView) warning.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void removesAProjectButNotTheOpenOne() {
        Projects.create("forest", 2180);
        ProjectManagementActivity activity = start(new Intent());

        // "default" is the open project, so removing it only shows a toast asking to switch first,
        // and its directory stays.
        chooseOption(activity, "default", R.id.project_menu_remove);
        assertEquals(activity.getString(R.string.project_remove_switch_project), ShadowToast.getTextOfLatestToast());
        assertTrue(Projects.dir("default").exists());

        chooseOption(activity, "forest", R.id.project_menu_remove);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Projects.dir("forest").exists());
    }

    @Test
    public void importsAZipPickedFromStorageAndAsksForANameOnAClash() throws Exception {
        Projects.create("forest", 2180);
        File zip = MapProjectExporter.zipProject("forest");
        // The imported project is named after the file without ".zip", so this copy of forest's
        // zip imports as "oak".
        File picked = new File(Environment.getExternalStorageDirectory(), "Download/oak.zip");
        picked.getParentFile().mkdirs();
        Files.copy(zip.toPath(), picked.toPath());
        ProjectManagementActivity activity = start(new Intent());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.projects_menu_import));
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        // Position 0 of the import chooser asks the system to open a document.
        chooser.getListView().performItemClick(null, 0, 0);
        Intent openDocument = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, openDocument.getAction());
        shadowOf(activity).receiveResult(openDocument, Activity.RESULT_OK, new Intent().setData(Projects.provide(activity, picked)));

        // The activity copies the picked Uri through DownloadFileFromUriActivity. The test runs
        // that activity and feeds its result back, as the system would.
        Intent download = shadowOf(activity).getNextStartedActivity();
        DownloadFileFromUriActivity downloader = Robolectric.buildActivity(DownloadFileFromUriActivity.class, download).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(downloader.isFinishing());
        shadowOf(activity).receiveResult(download, shadowOf(downloader).getResultCode(), shadowOf(downloader).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        // A successful import switches to the new project and closes the screen.
        assertEquals("oak", AppProperties.getInstance().getCurrentProjectName());
        assertTrue(new File(Projects.dir("oak"), "data.sqlite").isFile());
        assertTrue(activity.isFinishing());

        // Viewing the same file again clashes with the existing "oak", so a name dialog is needed.
        ActivityController<ProjectManagementActivity> viewing = Robolectric.buildActivity(ProjectManagementActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(picked))).setup();
        // After recreation, exactly one name dialog fragment must exist; restoring state must not
        // add a second one.
        viewing.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        ProjectManagementActivity again = viewing.get();
        assertEquals(1, again.getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof ProjectNameDialog).count());
        AlertDialog nameDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The clash proposes the file's name plus "_copy"; accepting imports under that name and
        // makes it current.
        assertEquals("oak_copy", ((android.widget.EditText) nameDialog.findViewById(R.id.dialog_project_name_textview)).getText().toString());
        nameDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("oak_copy", AppProperties.getInstance().getCurrentProjectName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void keepsTheListWhenTheScreenTurns() {
        Projects.create("forest", 2180);
        ActivityController<ProjectManagementActivity> controller = Robolectric.buildActivity(ProjectManagementActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        // The recreated screen still lists both projects.
        assertEquals(2, ((ListView) controller.get().findViewById(R.id.projects_list)).getAdapter().getCount());
    }

    @Test
    public void refusesAFileThatIsNotAProject() throws Exception {
        File notAProject = new File(Environment.getExternalStorageDirectory(), "notes.zip");
        try (FileOutputStream out = new FileOutputStream(notAProject)) {
            // Plain text saved with a .zip name is not a zip file at all.
            out.write("not a zip".getBytes());
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(notAProject)));
        assertEquals(org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.project_mgmt_invalid_project_file), ShadowToast.getTextOfLatestToast());
        // A rejected file leaves no project directory behind.
        assertFalse(Projects.dir("notes").exists());

        // a zip with a project's files whose data breaks off
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(broken))) {
            // Each entry holds 1000 zero bytes and is compressed with the default method.
            for (String name : new String[]{"data.sqlite", "prj", "meta.db"}) {
                out.putNextEntry(new ZipEntry(name));
                out.write(new byte[1000]);
            }
        }
        try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
            // A zip local header is 30 fixed bytes followed by the entry name, so this offset is
            // the start of data.sqlite's compressed data. Overwriting that byte breaks the entry
            // while the archive still opens.
            file.seek(30 + "data.sqlite".length());
            file.write(0xFF);
        }
        start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(broken)));
        String failed = org.robolectric.RuntimeEnvironment.getApplication().getString(R.string.project_task_import_failed, "broken");
        // Every dialog shown is searched, not only the latest, for one whose message is the
        // import-failed text with the name "broken".
        assertTrue(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog.findViewById(android.R.id.message) != null
                && failed.equals(((android.widget.TextView) dialog.findViewById(android.R.id.message)).getText().toString())));
        // A failed import removes the partly written project directory.
        assertFalse(Projects.dir("broken").exists());
    }
}
