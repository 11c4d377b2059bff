/*
 * Exercises the measurement layers drawer of the main screen. The tests add survey layers from a
 * shapefile or a zipped package, open a layer's records and zoom to one, remove a layer with its
 * data, create and edit a layer in the layer editor, and delete a record together with its photo.
 * setUp opens a forest project in EPSG 2180, opens the drawer and keeps its list in layers. add,
 * layerOption, editor and finish replay the dialogs and activity results a user would cause, and
 * count reads single numbers from the AML database. AsyncTasks run inline unless a test swaps in a
 * queue to check state while work is still pending.
 */
package pl.com.norveno.android.apps.tmap.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.TMapLayerEditorActivity;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.layer_data.LayerVector;
import pl.com.norveno.android.libs.mapdata.geo.MapExtent;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.activities.MeasurementRecordsActivity;
import pl.com.norveno.android.libs.mlasextension.dialogs.DeleteMeasurementLayerFragment;
import pl.com.norveno.android.libs.mlasextension.multimedia.cache.MultimediaStorage;
import pl.com.norveno.android.mapview.MapComponent;
import pl.com.norveno.android.services.VectorAndRasterImporterService;
import pl.com.norveno.android.testutil.MapScreen;
import pl.com.norveno.android.testutil.Projects;

@RunWith(RobolectricTestRunner.class)
public class TmapMeasurementListFragmentTest {
    /**
     * main and layers are rebuilt by setUp for each test; layers is the drawer's list of layer
     * names.
     */
    private TMapMainActivity main;
    private ListView layers;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so work started by clicks ends before the
        // next step. Tests that need to see pending work replace this executor with a queue.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MapProjectManager.openProject("forest", 2180, RuntimeEnvironment.getApplication(), MapProjectManager.NO_LISTENER);
        main = MapScreen.start(null).get();
        // The measurements item opens the drawer; idling the looper lets its list exist before it
        // is looked up.
        main.onOptionsItemSelected(new RoboMenuItem(R.id.main_menu_measurements));
        shadowOf(Looper.getMainLooper()).idle();
        layers = main.findViewById(R.id.measurement_layers_list);
    }

    private static File resource(String path) throws Exception {
        // The resource is turned into a File through its URL, so it has to be a plain file on disk
        // rather than an entry inside a jar.
        return new File(TmapMeasurementListFragmentTest.class.getResource(path).toURI());
    }

    /**
     * The drawer's add button, then the option with this label; the picker answers with the file.
     */
    private void add(int option, File picked) throws Exception {
        main.findViewById(R.id.measurement_add_layer).performClick();
        ListView options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < options.getCount(); i++) {
            // Options are matched by their label text rather than position, so their order may
            // change; every option whose label matches is clicked.
            if (main.getString(option).equals(main.getString(((pl.com.norveno.android.libs.commons.adapter.ActionItem) options.getItemAtPosition(i)).titleResource))) {
                options.performItemClick(null, i, i);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The file is handed straight to main's onFilePicked, in place of the picker's answer.
        main.onFilePicked(picked);
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // The import runs in VectorAndRasterImporterService, which Robolectric only records, so
        // the service is built from the recorded intent and given one start command.
        Robolectric.buildService(VectorAndRasterImporterService.class, started).create().startCommand(0, 1);
        // The toast marks the end of the import; callers read its text to see whether the import
        // succeeded.
        Projects.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
    }

    private List<String> shownLayers() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < layers.getCount(); i++) {
            // Each drawer item is the layer's display name as a String.
            names.add((String) layers.getItemAtPosition(i));
        }
        return names;
    }

    /**
     * A tap on the layer, then the option at this index (records, editor, remove).
     */
    private void layerOption(int layer, int option) {
        // The latest dialog is taken to be the one this tap opened.
        layers.performItemClick(null, layer, layer);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void addsASurveyLayerFromAShapefileAndZoomsToItsRecord() throws Exception {
        add(R.string.measurement_drawer_add_new_from_file, resource("/shp/drzewa.shp"));

        assertEquals(main.getString(R.string.measurement_drawer_layer_added), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("drzewa"), shownLayers());

        layerOption(0, 0);
        // Records are opened for a result, so the intent is taken from the for-result record and
        // the result is later handed back to main.
        Intent records = shadowOf(main).getNextStartedActivityForResult().intent;
        MeasurementRecordsActivity recordsActivity = Robolectric.buildActivity(MeasurementRecordsActivity.class, records).setup().get();
        ListView list = recordsActivity.findViewById(pl.com.norveno.android.libs.mlasextension.R.id.measurement_records_list);
        assertEquals(2, list.getCount());
        // The row order is not fixed, so the row whose text ends in bbbb-2 is located first, at
        // index 0 or 1.
        int buk = ((String) list.getItemAtPosition(0)).endsWith("bbbb-2") ? 0 : 1;
        list.performItemClick(null, buk, buk);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        shadowOf(main).receiveResult(records, shadowOf(recordsActivity).getResultCode(), shadowOf(recordsActivity).getResultIntent());

        // the point is shown in the middle at the most detailed scale of the map shown
        MapExtent shown = MapComponent.getInstance().getVisibleExtent();
        assertEquals("500100.0;400100.0", shown.getCenter().x + ";" + shown.getCenter().y);
        assertEquals(19, MapComponent.getInstance().getScaleIndex());
        // The drawer must also be closed after the zoom, so the map is not covered.
        assertFalse(((DrawerLayout) main.findViewById(R.id.main_drawer)).isDrawerOpen(GravityCompat.START));
    }

    /**
     * A measurement package brings its layers under the names of their definitions.
     */
    @Test
    public void addsTheLayersOfAMeasurementPackage() throws Exception {
        // The zip goes into a new temporary folder; each file of the sync folder becomes a
        // top-level entry with no directory prefix.
        File zip = new File(Files.createTempDirectory("package").toFile(), "field.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : resource("/shp/sync").listFiles()) {
                out.putNextEntry(new ZipEntry(file.getName()));
                out.write(Files.readAllBytes(file.toPath()));
                out.closeEntry();
            }
        }
        // A package is added through the from-project option rather than the new-from-file one.
        add(R.string.measurement_drawer_add_from_project, zip);

        // The layer shows as Drzewa, the name from its definition, while its table is drzewa and
        // holds both records.
        assertEquals(List.of("Drzewa"), shownLayers());
        assertEquals(2, count("SELECT count(*) FROM drzewa"));
    }

    private static int count(String sql) throws Exception {
        // The result of step is not checked, so the query must return a row; a count without GROUP
        // BY always does.
        jsqlite.Stmt stmt = AMLDatabase.getInstance().prepare(sql);
        stmt.step();
        int count = stmt.column_int(0);
        stmt.close();
        return count;
    }

    @Test
    public void removesAMeasurementLayerWithItsData() throws Exception {
        add(R.string.measurement_drawer_add_new_from_file, resource("/shp/drzewa.shp"));
        // Option 2 removes the layer and shows the DeleteMeasurementLayerFragment confirmation.
        layerOption(0, 2);
        AlertDialog confirm = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag(DeleteMeasurementLayerFragment.DIALOG_TAG)).getDialog();
        List<Runnable> tasks = new ArrayList<>();
        // From here on, AsyncTasks are queued, so the deletion stays pending while the dialog's
        // state is checked.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the dialog shows the deletion's progress until it ends
        assertTrue(confirm.isShowing());
        assertEquals(android.view.View.VISIBLE, confirm.findViewById(R.id.progress_frame).getVisibility());
        // Running the queued deletion is what closes the dialog and shows the toast.
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isShowing());

        assertEquals(main.getString(R.string.layer_removed), ShadowToast.getTextOfLatestToast());
        assertTrue(shownLayers().isEmpty());
        // The layer's table and its _meta table must both be dropped from the AML database, and
        // its LayerVector row removed from the meta database.
        assertEquals(0, count("SELECT count(*) FROM sqlite_master WHERE name IN ('drzewa', 'drzewa_meta')"));
        MetaDatabaseHelper helper = new MetaDatabaseHelper(main);
        try {
            assertTrue(helper.getDaoFor(LayerVector.class).queryForAll().isEmpty());
        } finally {
            helper.close();
        }
    }

    /**
     * Intent that started the current editor, kept so finish hands the result back for the same
     * request.
     */
    private Intent editorIntent;

    private TMapLayerEditorActivity editor() {
        // Takes the latest intent started for a result, so it must be called right after the click
        // that opens the editor.
        editorIntent = shadowOf(main).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(TMapLayerEditorActivity.class, editorIntent).setup().get();
    }

    private void finish(TMapLayerEditorActivity editor) {
        // Saving must finish the editor; its result code is then passed to main with no data.
        editor.findViewById(R.id.layer_editor_save).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(main).receiveResult(editorIntent, shadowOf(editor).getResultCode(), null);
    }

    private static void addAttribute(TMapLayerEditorActivity editor, String name) {
        ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).setText(name);
        editor.findViewById(R.id.layer_editor_add_attribute).performClick();
    }

    /**
     * The editor makes a new layer in the project's system with its attributes, and later
     * renames it and adds an attribute; a blank or taken attribute name is refused, and a new layer
     * may not take the table of an existing one.
     */
    @Test
    public void makesANewMeasurementLayerAndEditsIt() throws Exception {
        main.findViewById(R.id.measurement_new_layer).performClick();
        TMapLayerEditorActivity editor = editor();
        EditText epsg = editor.findViewById(R.id.layer_editor_epsg);
        // A new layer takes the project's EPSG 2180, and the disabled field keeps the system from
        // being changed.
        assertEquals("2180", epsg.getText().toString());
        assertFalse(epsg.isEnabled());
        ((EditText) editor.findViewById(R.id.layer_editor_name)).setText("Pomiary drzew");
        // A blank name is refused with the same error text as a taken one.
        addAttribute(editor, " ");
        assertEquals(editor.getString(R.string.layer_editor_attribute_name_taken),
                ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).getError());
        addAttribute(editor, "Gatunek");
        finish(editor);

        assertEquals(List.of("Pomiary drzew"), shownLayers());
        // The table name comes from the layer name in lower case with the space made an
        // underscore: Pomiary drzew gives pomiary_drzew. The zero count shows the table exists
        // with gatunek and guid columns and holds no rows.
        assertEquals(0, count("SELECT count(*) FROM pomiary_drzew WHERE gatunek IS NULL AND guid IS NULL"));
        assertEquals(1, count("SELECT count(*) FROM geometry_columns WHERE f_table_name = 'pomiary_drzew' AND srid = 2180"));

        layerOption(0, 1);
        editor = editor();
        // Attributes are listed as name and type; Gatunek was added as STRING.
        assertEquals("Gatunek (" + editor.getString(R.string.LayerVectorAttributeType_STRING) + ")",
                ((TextView) editor.findViewById(R.id.layer_editor_attributes)).getText().toString());
        addAttribute(editor, "Gatunek");
        assertEquals(editor.getString(R.string.layer_editor_attribute_name_taken),
                ((EditText) editor.findViewById(R.id.layer_editor_attribute_name)).getError());
        addAttribute(editor, "Uwagi");
        ((EditText) editor.findViewById(R.id.layer_editor_name)).setText("Drzewa 2026");
        finish(editor);

        assertEquals(List.of("Drzewa 2026"), shownLayers());
        // Renaming changes only the shown name: the table is still pomiary_drzew, and it now has
        // the new uwagi column, which is empty.
        assertEquals(0, count("SELECT count(uwagi) FROM pomiary_drzew"));

        main.findViewById(R.id.measurement_new_layer).performClick();
        editor = editor();
        ((EditText) editor.findViewById(R.id.layer_editor_name)).setText("Pomiary drzew");
        // Pomiary drzew maps to the existing pomiary_drzew table, so saving is refused with an
        // error on the name field, even though that layer now shows another name.
        editor.findViewById(R.id.layer_editor_save).performClick();
        assertEquals(editor.getString(R.string.layer_editor_table_exists), ((EditText) editor.findViewById(R.id.layer_editor_name)).getError());
    }

    /**
     * A long press on a record deletes the surveyed object with its photo and GPS readings.
     */
    @Test
    public void deletesARecordWithItsMultimediaAndReadings() throws Exception {
        main.findViewById(R.id.measurement_new_layer).performClick();
        TMapLayerEditorActivity editor = editor();
        ((EditText) editor.findViewById(R.id.layer_editor_name)).setText("Zdjecia");
        ((Spinner) editor.findViewById(R.id.layer_editor_attribute_type)).setSelection(4);
        addAttribute(editor, "Foto");
        finish(editor);
        // A record and its meta row are inserted directly, linked by the guid g-1, and the photo
        // named in foto is written to the multimedia folder, so the deletion can be checked on all
        // three.
        AMLDatabase.getInstance().exec("INSERT INTO zdjecia (guid, add_date, foto, Geometry) VALUES "
                + "('g-1', '2026-01-01 10:00:00', 'a.jpg', MakePoint(500000, 400000, 2180)); "
                + "INSERT INTO zdjecia_meta (guid, vector_idx) VALUES ('g-1', 0)", null);
        File photo = new File(MultimediaStorage.getInstance().getMultimediaDir(), "a.jpg");
        Files.write(photo.toPath(), new byte[]{1});

        layerOption(0, 0);
        Intent records = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<MeasurementRecordsActivity> recordsActivity = Robolectric.buildActivity(MeasurementRecordsActivity.class, records).setup();
        ListView list = recordsActivity.get().findViewById(pl.com.norveno.android.libs.mlasextension.R.id.measurement_records_list);
        // A long press on row 0 opens the delete confirmation.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        List<Runnable> tasks = new ArrayList<>();
        // Queued from here on, so the deletion started by the confirmation runs only after the
        // records screen has been stopped.
        ShadowPausedAsyncTask.overrideExecutor(tasks::add);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // the user leaves the screen while the object is deleted
        recordsActivity.pause().stop().saveInstanceState(new android.os.Bundle());
        tasks.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, count("SELECT count(*) FROM zdjecia"));
        assertEquals(0, count("SELECT count(*) FROM zdjecia_meta"));
        assertFalse(photo.exists());
        // The records screen's list is empty too, so it was refreshed even though the screen was
        // stopped.
        assertEquals(0, list.getCount());
    }
}
