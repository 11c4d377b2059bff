/*
 * Checks the state the application sets up the first time Robolectric starts it: the current
 * project is "default" with EPSG 4326, its prj file holds exactly "4326", and its meta.db is at
 * user version 19 with default styles. It also checks that the spatial database from AMLDatabase
 * has datum rows and a registered geometry column for the wydz_pol table.
 */
package pl.com.norveno.android.apps.tmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jsqlite.Stmt;
import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.properties.AppProperties;

@RunWith(RobolectricTestRunner.class)
public class TMapApplicationTest {

    @Test
    public void firstStartOpensTheDefaultProjectWithItsDatabases() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof TMapApplication);
        assertEquals("default", MapProjectManager.getCurrentProject());
        assertEquals(4326, AppProperties.getInstance().getProjectEpsg());
        File project = new File(AppProperties.getInstance().getProjectsPath(), "default");
        assertEquals("4326", new String(java.nio.file.Files.readAllBytes(new File(project, "prj").toPath())));

        SQLiteDatabase meta = SQLiteDatabase.openDatabase(new File(project, "meta.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        // Ordering by name makes the first row the alphabetically first style, and only that row
        // is checked.
        try (Cursor c = meta.rawQuery("SELECT name FROM default_style ORDER BY name", null)) {
            // getVersion reads SQLite's user_version, the schema version the project's meta.db
            // carries.
            assertEquals(19, meta.getVersion());
            assertTrue(c.moveToNext());
            assertEquals("default_raster", c.getString(0));
        } finally {
            meta.close();
        }

        // Two scalar subqueries return both counts in one row, so a single step reads them.
        Stmt stmt = AMLDatabase.getInstance().prepare("SELECT (SELECT count(*) FROM datums), (SELECT count(*) FROM geometry_columns WHERE f_table_name = 'wydz_pol')");
        assertTrue(stmt.step());
        assertTrue(stmt.column_int(0) > 0);
        assertEquals(1, stmt.column_int(1));
        stmt.close();
    }
}
