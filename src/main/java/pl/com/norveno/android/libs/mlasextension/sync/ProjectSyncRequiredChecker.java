/*
 * Decides whether a project still needs a database sync by reading its meta database directly, and
 * passes the answer to the main screen. The answer is true when at least one editable vector layer
 * has no sync date.
 */
package pl.com.norveno.android.libs.mlasextension.sync;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import pl.com.norveno.android.libs.mlasextension.activities.MLasExtendedMainActivity;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * A project needs a database sync while it has survey layers that were never synced. The main
 * screen shows its sync button accordingly.
 */
public final class ProjectSyncRequiredChecker {

    private ProjectSyncRequiredChecker() {
    }

    /**
     * A project with no meta.db file needs no sync. Otherwise the file is opened read-only and
     * closed in every case, including when the query throws.
     */
    public static boolean projectNeedsSync(String projectName) {
        File meta = new File(new File(AppProperties.getInstance().getProjectsPath(), projectName), AppProperties.META_DB_FILE);
        if (!meta.isFile()) {
            return false;
        }
        SQLiteDatabase db = SQLiteDatabase.openDatabase(meta.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor c = db.rawQuery("SELECT count(*) FROM layer_vector WHERE editable = 1 AND sync_date IS NULL", null)) {
            // The count query always returns one row, so moveToFirst guards only against failure.
            // A count of 0 gives false.
            return c.moveToFirst() && c.getInt(0) > 0;
        } finally {
            db.close();
        }
    }

    /**
     * Only the extended main screen takes the flag. For any other activity the database is not
     * opened at all.
     */
    public static void checkIfProjectNeedsSync(Activity activity, String projectName) {
        if (activity instanceof MLasExtendedMainActivity) {
            ((MLasExtendedMainActivity) activity).setProjectNeedsSync(projectNeedsSync(projectName));
        }
    }
}
