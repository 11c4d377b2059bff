package pl.com.norveno.android.libs.mapdata.projects;

import android.content.res.Resources;

import java.io.File;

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
}
