package pl.com.norveno.android.libs.mapdata.projects;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Opens projects. Opening a project that does not exist creates its folder, its "prj" file with the
 * given EPSG code and its databases; an existing one keeps its code, and its databases are brought
 * up to date.
 */
public final class MapProjectManager {
    private static final String TAG = MapProjectManager.class.getSimpleName();
    private static final String PREFS_NAME = "pl.com.norveno.android.libs.mapdata.projects";
    private static final String LAST_PROJECT_KEY = "lastProject";

    public interface OnMapProjectOpenListener {
        void onProjectOpened(String projectName);
    }

    public static final OnMapProjectOpenListener NO_LISTENER = new OnMapProjectOpenListener() {
        @Override
        public void onProjectOpened(String projectName) {
        }
    };

    private MapProjectManager() {
    }

    /**
     * The project opened last, or null when none was opened or its folder is gone.
     */
    public static String getLastProject(Context context) {
        String name = prefs(context).getString(LAST_PROJECT_KEY, null);
        return name != null && ProjectHelper.projectExists(name) ? name : null;
    }

    public static void openProject(String name, Context context) {
        openProject(name, null, context, NO_LISTENER);
    }

    public static void openProject(String name, Context context, OnMapProjectOpenListener listener) {
        openProject(name, null, context, listener);
    }

    public static void openProject(String name, Integer epsg, Context context, OnMapProjectOpenListener listener) {
        AppProperties properties = AppProperties.getInstance();
        File dir = new File(properties.getProjectsPath(), name);
        File prj = new File(dir, AppProperties.PROJECT_EPSG_FILE);
        dir.mkdirs();
        try {
            if (epsg != null && !prj.exists()) {
                EPSGProjectHelper.writeProjectEpsg(prj, epsg);
            }
        } catch (IOException e) {
            Log.e(TAG, "Cannot write " + prj, e);
        }
        properties.setCurrentProject(name, EPSGProjectHelper.readProjectEpsg(prj));
        prefs(context).edit().putString(LAST_PROJECT_KEY, name).commit();

        VectorDatabaseHelper.createFromAssets(context);
        MetaDatabaseHelper meta = new MetaDatabaseHelper(context);
        meta.getWritableDatabase();
        meta.close();
        pointSharedHelperAtProject(context);
        AMLDatabase.initInstance(context);
        listener.onProjectOpened(name);
    }

    /**
     * Screens share one meta database helper; from now on it is the new project's. Screens that
     * still hold the previous project's helper keep it until they close.
     */
    private static void pointSharedHelperAtProject(Context context) {
        MetaDatabaseHelper shared = OpenHelperManager.getHelper(context, MetaDatabaseHelper.class);
        if (!shared.getDbFile().getPath().equals(AppProperties.getInstance().getMetaDbPath())) {
            OpenHelperManager.setHelper(new MetaDatabaseHelper(context));
        }
        OpenHelperManager.releaseHelper();
    }

    /**
     * The name of the open project, or null when none is open.
     */
    public static String getCurrentProject() {
        String name = ProjectHelper.getCurrentProjectName();
        return name != null && ProjectHelper.projectExists(name) ? name : null;
    }

    /**
     * The names of the local projects but the open one, in alphabetical order.
     */
    public static List<String> getProjectsExcludingCurrent() {
        List<String> projects = new ArrayList<>();
        String current = getCurrentProject();
        File[] dirs = new File(AppProperties.getInstance().getProjectsPath()).listFiles();
        if (dirs != null) {
            for (File dir : dirs) {
                if (dir.isDirectory() && !dir.getName().equals(current)) {
                    projects.add(dir.getName());
                }
            }
        }
        Collections.sort(projects, String.CASE_INSENSITIVE_ORDER);
        return projects;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
