package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Reads a project's meta database without opening the project.
 */
public final class MetaProjectEditor {

    private MetaProjectEditor() {
    }

    /**
     * True when one of the project's GeoPackages lies outside its folder (its path is kept in
     * place of a bare file name), so an export would leave it behind.
     */
    public static boolean hasExternalGpkg(Context context, String projectName) throws SQLException, IOException {
        File meta = new File(new File(AppProperties.getInstance().getProjectsPath(), projectName), AppProperties.META_DB_FILE);
        if (!meta.exists()) {
            throw new IOException("No meta database in " + projectName);
        }
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(meta.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try (Cursor c = db.rawQuery("SELECT count(*) FROM geo_package WHERE db_name LIKE ?", new String[]{"%/%"})) {
                return c.moveToFirst() && c.getInt(0) > 0;
            } finally {
                db.close();
            }
        } catch (android.database.SQLException e) {
            throw new SQLException(e.getMessage(), e);
        }
    }
}
