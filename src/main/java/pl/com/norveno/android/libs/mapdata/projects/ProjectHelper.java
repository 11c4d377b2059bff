package pl.com.norveno.android.libs.mapdata.projects;

import android.content.res.Resources;

import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public final class ProjectHelper {

    private ProjectHelper() {
    }

    public static String getCurrentProjectName() {
        return AppProperties.getInstance().getCurrentProjectName();
    }

    public static boolean projectExists(String name) {
        return new File(AppProperties.getInstance().getProjectsPath(), name).exists();
    }

    /**
     * The default name of a new project, numbered after the projects that exist already: for
     * example "project_1", then "project_2".
     */
    public static String prepareNewMapName(Resources resources) {
        String base = resources.getString(R.string.new_project_default_name);
        int number = 1;
        while (projectExists(base + "_" + number)) {
            number++;
        }
        return base + "_" + number;
    }

    /**
     * A project folder holds its "prj" file and its meta and vector databases.
     */
    public static boolean isProjectValid(File dir) {
        return new File(dir, AppProperties.PROJECT_EPSG_FILE).isFile()
                && new File(dir, AppProperties.META_DB_FILE).isFile()
                && new File(dir, AppProperties.VECTOR_DB_FILE).isFile();
    }

    /**
     * False when the project's vector database is newer than maxDataVersion or its meta database
     * newer than maxMetaVersion, that is, made by a newer app.
     */
    public static boolean isProjectVersionValid(File dir, int maxDataVersion, int maxMetaVersion) {
        return readVersion(new File(dir, AppProperties.VECTOR_DB_FILE)) <= maxDataVersion
                && readVersion(new File(dir, AppProperties.META_DB_FILE)) <= maxMetaVersion;
    }

    private static int readVersion(File dbFile) {
        if (!dbFile.isFile()) {
            return 0;
        }
        try {
            SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            try {
                return db.getVersion();
            } finally {
                db.close();
            }
        } catch (android.database.SQLException e) {
            return Integer.MAX_VALUE;
        }
    }

    /**
     * A project zip is a zip with the project's files at its top level.
     */
    public static boolean isFileValidProject(File file) {
        if (file == null || !file.isFile()) {
            return false;
        }
        try (ZipFile zip = new ZipFile(file)) {
            return zip.getEntry(AppProperties.PROJECT_EPSG_FILE) != null
                    && zip.getEntry(AppProperties.META_DB_FILE) != null
                    && zip.getEntry(AppProperties.VECTOR_DB_FILE) != null;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Keeps letters, digits and "_" and turns every other character into "_".
     */
    public static String normalizeProjectName(String name) {
        StringBuilder normalized = new StringBuilder(name.length());
        for (char c : name.toCharArray()) {
            normalized.append(Character.isLetterOrDigit(c) || c == '_' ? c : '_');
        }
        return normalized.toString();
    }

    /**
     * base + appendix, or, when that exists, base + appendix + 2, 3 and on.
     */
    public static String findFirstAvailableName(String appendix, String base) {
        String name = base + appendix;
        int number = 2;
        while (projectExists(name)) {
            name = base + appendix + number++;
        }
        return name;
    }
}
