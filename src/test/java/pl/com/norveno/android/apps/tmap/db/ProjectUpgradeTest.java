/*
 * Builds a project in the version 1 layout before each test and checks what happens when it is
 * opened. The meta database must be upgraded to version 19, the AML database must reach
 * user_version 11, and the upgraded tables must match those of a newly created project. A failing
 * upgrade step must leave the version at 1. makeOldProject writes the prj file, a meta.db from the
 * metabase_v1.sql script and a data.sqlite holding only spatial metadata; the tests then open the
 * project through MapProjectManager or MetaDatabaseHelper.
 */
package pl.com.norveno.android.apps.tmap.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import jsqlite.Database;
import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.activities.InitActivity;
import pl.com.norveno.android.apps.tmap.activities.TMapMainActivity;
import pl.com.norveno.android.libs.commons.content.res.SQLRawResourcesTextReader;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.testutil.MapScreen;

@RunWith(RobolectricTestRunner.class)
public class ProjectUpgradeTest {
    /**
     * Set by makeOldProject for each test; project is the folder of the project named old under
     * the app's projects path.
     */
    private Context context;
    private File project;

    @Before
    public void makeOldProject() throws Exception {
        // External storage is reported as mounted before the projects path is used to write files.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        project = new File(AppProperties.getInstance().getProjectsPath(), "old");
        project.mkdirs();
        Files.write(new File(project, "prj").toPath(), "2180".getBytes(StandardCharsets.UTF_8));
        SQLiteDatabase meta = SQLiteDatabase.openOrCreateDatabase(new File(project, "meta.db"), null);
        try (InputStream in = getClass().getResourceAsStream("/db/metabase_v1.sql")) {
            // The script is split into single statements because execSQL runs only one statement
            // per call.
            for (String sql : SQLRawResourcesTextReader.splitStatements(new String(in.readAllBytes(), StandardCharsets.UTF_8))) {
                meta.execSQL(sql);
            }
        }
        // Without an explicit version the file would report 0, so the upgrade is made to start
        // from 1.
        meta.setVersion(1);
        meta.close();
        Database data = new Database();
        data.open(new File(project, "data.sqlite").getPath(), jsqlite.Constants.SQLITE_OPEN_READWRITE | jsqlite.Constants.SQLITE_OPEN_CREATE);
        // InitSpatialMetadata gives the data file the spatial metadata tables and no app tables.
        data.exec("SELECT InitSpatialMetadata(1)", null);
        data.close();
    }

    @Test
    public void openingAnOldProjectUpgradesBothDatabasesAndShowsItsMap() throws Exception {
        // The checks below read the files straight after this call, so both upgrades have to be
        // done by the time it returns.
        MapProjectManager.openProject("old", context);

        SQLiteDatabase meta = SQLiteDatabase.openDatabase(new File(project, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            // 19 is the version the upgrade must reach; each count after it checks a row or table
            // that one of the steps adds or changes.
            assertEquals(19, meta.getVersion());
            assertEquals("1", scalar(meta, "SELECT count(*) FROM layer WHERE type = 'WMTS'"));
            assertEquals("1", scalar(meta, "SELECT count(*) FROM map WHERE name = 'tcloudOSMpreview' AND private = 1"));
            assertEquals("2", scalar(meta, "SELECT count(*) FROM style_resources WHERE name IN ('MapNum.ttf', 'osm.ttf')"));
            assertEquals("1", scalar(meta, "SELECT count(*) FROM wms_servers WHERE nadl IS NULL AND name LIKE '%NMT%'"));
            assertEquals("2", scalar(meta, "SELECT count(*) FROM default_style"));
            // The Orthophoto layer's opacity must have moved into its style as an Opacity element
            // of 0.75, and the next check shows that the opacity column no longer exists in
            // map_layer, since getColumnIndex returns -1 for a missing column.
            assertTrue(scalar(meta, "SELECT s.sld_xml FROM map_layer ml JOIN style s ON s.id = ml.style_id WHERE ml.name = 'Orthophoto'")
                    .contains("<Opacity>0.75</Opacity>"));
            try (Cursor c = meta.rawQuery("SELECT * FROM map_layer", null)) {
                assertEquals(-1, c.getColumnIndex("opacity"));
            }
            // geo_package must exist but be empty; the query would throw if the table were
            // missing.
            assertEquals("0", scalar(meta, "SELECT count(*) FROM geo_package"));
        } finally {
            meta.close();
        }

        Stmt stmt = AMLDatabase.getInstance().prepare("PRAGMA user_version");
        assertTrue(stmt.step());
        assertEquals(11, stmt.column_int(0));
        stmt.close();
        // One row with three subselects: both lookup tables must hold rows, and all four named
        // tables must exist, so the third value must be exactly 4.
        stmt = AMLDatabase.getInstance().prepare("SELECT (SELECT count(*) FROM nad_epsgs), (SELECT count(*) FROM transf_params),"
                + " (SELECT count(*) FROM sqlite_master WHERE name IN ('survey_meta', 'multimedia', 'layer_sync_dates', 'wydz_pol'))");
        assertTrue(stmt.step());
        assertTrue(stmt.column_int(0) > 0);
        assertTrue(stmt.column_int(1) > 0);
        assertEquals(4, stmt.column_int(2));
        stmt.close();

        // InitActivity is only created. It is expected to move on to the main activity at once,
        // and main's title then ends with the old project's name.
        InitActivity init = Robolectric.buildActivity(InitActivity.class, new Intent(Intent.ACTION_MAIN)).create().get();
        Intent next = shadowOf(init).getNextStartedActivity();
        assertEquals(TMapMainActivity.class.getName(), next.getComponent().getClassName());
        TMapMainActivity main = MapScreen.start(next).get();
        assertTrue(main.getTitle().toString().endsWith("old"));

        // a new project's meta database holds the same tables
        String tables = "SELECT group_concat(name) FROM (SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT LIKE 'sqlite%'"
                + " AND name <> 'android_metadata' ORDER BY name)";
        // Table names from both databases are sorted and joined into one string, so equal strings
        // mean the upgraded project has exactly the tables of a new one.
        meta = SQLiteDatabase.openDatabase(new File(project, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        MapProjectManager.openProject("fresh", 2180, context, MapProjectManager.NO_LISTENER);
        SQLiteDatabase fresh = SQLiteDatabase.openDatabase(new File(AppProperties.getInstance().getProjectsPath(), "fresh/meta.db").getPath(),
                null, SQLiteDatabase.OPEN_READONLY);
        try {
            assertEquals(scalar(fresh, tables), scalar(meta, tables));
        } finally {
            fresh.close();
            meta.close();
        }
    }

    @Test
    public void aFailingStepLeavesTheVersionAsItWas() {
        // Without layer_vector the upgrade fails partway, which shows whether a failure leaves a
        // partly raised version behind.
        SQLiteDatabase meta = SQLiteDatabase.openDatabase(new File(project, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        meta.execSQL("DROP TABLE layer_vector");
        meta.close();
        // MetaDatabaseHelper opens the current project's meta database, so old has to be made
        // current first.
        AppProperties.getInstance().setCurrentProject("old", 2180);
        try {
            new MetaDatabaseHelper(context).getWritableDatabase();
            fail("the upgrade should fail without layer_vector");
        } catch (android.database.SQLException expected) {
            // the 10 to 11 step needs layer_vector
        }
        meta = SQLiteDatabase.openDatabase(new File(project, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        assertEquals(1, meta.getVersion());
        meta.close();
        // File.length returns 0 for a file that does not exist, so this passes whether the journal
        // is gone or empty; either way the failed transaction has left nothing pending.
        assertFalse(new File(project, "meta.db-journal").length() > 0);
    }

    /**
     * Returns the first column of the first row as text. The query must yield a row, because the
     * result of moveToFirst is not checked.
     */
    private static String scalar(SQLiteDatabase db, String sql) {
        try (Cursor c = db.rawQuery(sql, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }
}
