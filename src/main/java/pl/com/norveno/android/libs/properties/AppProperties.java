/*
 * Holds the app's saved settings and builds the paths of project files. initInstance must run
 * first, then initProperties, before any path getter is called. Each getter reads a value from
 * SharedPreferences with a fallback default, and several defaults fall back to the project EPSG
 * code at call time. Each setter commits its edit at once, synchronously. Paths hang off a base
 * folder on external storage: projects sit under it, and the current project's meta, vector and
 * raster databases sit in that project's folder.
 */
package pl.com.norveno.android.libs.properties;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.geo.SRSTransformation;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.forestinfo.sketches.models.SilpConfiguration;

/**
 * The app's settings, kept in the SharedPreferences named at start, and the paths of the
 * project files. Each project is a folder under the projects path that holds its EPSG code in
 * "prj", the meta database, the vector (SpatiaLite) database and its raster databases.
 */
public class AppProperties {
    /**
     * File in each project folder holding its EPSG code, read by getCrsForProject.
     */
    public static final String PROJECT_EPSG_FILE = "prj";
    /**
     * The sync checker also opens this file by name.
     */
    public static final String META_DB_FILE = "meta.db";
    public static final String VECTOR_DB_FILE = "data.sqlite";
    /**
     * Format pattern for the raster databases, indexed from the caller's number.
     */
    private static final String RASTER_DB_FILE = "raster_%d.sqlite";
    private static final String BASE_DIR = "TMap";
    /**
     * Fixed here, not a stored preference, so every project's survey files use UTF-8.
     */
    private static final String MEASUREMENT_CHARSET = "UTF-8";
    private static final String PROJECTS_DIR = "projects";

    /**
     * Preference key names: renaming one makes the value saved under the old name unreachable.
     */
    private static final String CURRENT_PROJECT_KEY = "currentProject";
    private static final String PROJECT_EPSG_KEY = "projectEpsg";
    private static final String SELECTED_MAP_ID_KEY = "selectedMapId";
    private static final String SELECTED_MAP_CRS_KEY = "selectedMapCrs";
    private static final String INVALID_MAP_ID_KEY = "invalidMapId";
    private static final String PROJECT_PROJ4_DEF_KEY = "projectProj4Def";
    private static final String LAST_MAP_CENTER_X_KEY = "lastMapCenterX";
    private static final String LAST_MAP_CENTER_Y_KEY = "lastMapCenterY";
    private static final String LAST_MAP_SCALE_KEY = "lastMapScale";
    private static final String LAST_MAP_SRID_KEY = "lastMapSrid";
    private static final String PERSISTENT_ATTRIBUTES_KEY = "persistentAttributes";
    private static final String LAST_PICKED_EPSG_KEY = "lastPickedEpsg";
    private static final String NEW_VERSION_AVAILABLE_KEY = "newVersionAvailable";
    private static final String LAST_UPDATE_CHECK_KEY = "lastUpdateCheck";
    private static final String AUTO_UPDATE_CHECK_KEY = "autoUpdateCheck";
    private static final String TIME_OF_UPDATE_CHECK_KEY = "timeOfUpdateCheck";
    private static final String OFFLINE_MODE_KEY = "offlineMode";
    private static final String COLOR_FILTER_KEY = "colorFilter";
    private static final String SILP_LAST_IMPORTED_PROJECT_KEY = "silpLastImportedProject";
    private static final String SILP_LAST_IMPORTED_PROJECT_IS_UPDATE_KEY = "silpLastImportedProjectIsUpdate";
    private static final String SILP_CONFIGURATION_KEY = "silpConfiguration";

    /**
     * Null until initInstance runs.
     */
    private static AppProperties instance;

    /**
     * Holds the application context, so the singleton keeps no activity alive.
     */
    private final Context context;
    private final SharedPreferences prefs;
    /**
     * Set only by initProperties; every path getter builds on it.
     */
    private String basePath;

    private AppProperties(Context context, String preferencesName) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
    }

    /**
     * Each call replaces the earlier instance.
     */
    public static void initInstance(Context context, String preferencesName) {
        instance = new AppProperties(context, preferencesName);
    }

    public static AppProperties getInstance() {
        return instance;
    }

    /**
     * Sets the folders on external storage and makes them if they are missing.
     */
    public void initProperties(Context context) {
        // A TMap folder directly on external storage, with mkdirs creating both it and the
        // projects folder.
        basePath = new File(Environment.getExternalStorageDirectory(), BASE_DIR).getPath();
        new File(getProjectsPath()).mkdirs();
    }

    public String getBaseFilePath() {
        return basePath;
    }

    public String getProjectsPath() {
        return new File(basePath, PROJECTS_DIR).getPath();
    }

    public String getCurrentProjectName() {
        return prefs.getString(CURRENT_PROJECT_KEY, null);
    }

    /**
     * Records the open project and its EPSG code.
     */
    public void setCurrentProject(String projectName, int epsg) {
        // Removing the stored proj4 definition makes getProjectProj4Def fall back to the
        // definition of the new EPSG code.
        prefs.edit().putString(CURRENT_PROJECT_KEY, projectName).putInt(PROJECT_EPSG_KEY, epsg).remove(PROJECT_PROJ4_DEF_KEY).commit();
    }

    public String getCurrentProjectPath() {
        String name = getCurrentProjectName();
        // Null when no project has been chosen.
        return name == null ? null : new File(getProjectsPath(), name).getPath();
    }

    /**
     * The EPSG code that the project's "prj" file holds.
     */
    public int getCrsForProject(String projectName) {
        return EPSGProjectHelper.readProjectEpsg(new File(new File(getProjectsPath(), projectName), PROJECT_EPSG_FILE));
    }

    public int getProjectEpsg() {
        // -1 when no project has been recorded.
        return prefs.getInt(PROJECT_EPSG_KEY, -1);
    }

    /**
     * The reference system of the map's last placement, at first the project's.
     */
    public int getLastMapSrid() {
        // The default is read at call time, so it follows whatever project is current.
        return prefs.getInt(LAST_MAP_SRID_KEY, getProjectEpsg());
    }

    public double getLastMapCenterX() {
        // Doubles are stored as their long bits, since SharedPreferences has no double type. With
        // nothing saved, bits 0 give 0.0.
        return Double.longBitsToDouble(prefs.getLong(LAST_MAP_CENTER_X_KEY, 0));
    }

    public double getLastMapCenterY() {
        return Double.longBitsToDouble(prefs.getLong(LAST_MAP_CENTER_Y_KEY, 0));
    }

    /**
     * The resolution (map units a pixel) of the map's last placement; -1 when none was kept.
     */
    public double getLastMapScale() {
        // The -1 default goes through doubleToLongBits so that it decodes back to -1.0.
        return Double.longBitsToDouble(prefs.getLong(LAST_MAP_SCALE_KEY, Double.doubleToLongBits(-1)));
    }

    public void setLastMapPlacement(double centerX, double centerY, double resolution, int srid) {
        // All four values go in one commit, so a later read never mixes an old center with a new
        // scale.
        prefs.edit().putLong(LAST_MAP_CENTER_X_KEY, Double.doubleToLongBits(centerX)).putLong(LAST_MAP_CENTER_Y_KEY, Double.doubleToLongBits(centerY))
                .putLong(LAST_MAP_SCALE_KEY, Double.doubleToLongBits(resolution)).putInt(LAST_MAP_SRID_KEY, srid).commit();
    }

    /**
     * The proj4 definition of the project's system: the one its vector database gave, else proj4j's.
     */
    public String getProjectProj4Def() {
        // A saved definition wins; otherwise one is computed from the current EPSG code on each
        // call.
        return prefs.getString(PROJECT_PROJ4_DEF_KEY, SRSTransformation.getProj4Definition(getProjectEpsg()));
    }

    public void setProjectProj4Def(String proj4Def) {
        prefs.edit().putString(PROJECT_PROJ4_DEF_KEY, proj4Def).commit();
    }

    /**
     * The text encoding of the project's survey (measurement) files.
     */
    public String getMeasurementCharset() {
        return MEASUREMENT_CHARSET;
    }

    /**
     * The reference system picked for the last new layer, at first the project's.
     */
    public int getLastPickedEpsg() {
        return prefs.getInt(LAST_PICKED_EPSG_KEY, getProjectEpsg());
    }

    public void setLastPickedEpsg(int epsg) {
        prefs.edit().putInt(LAST_PICKED_EPSG_KEY, epsg).commit();
    }

    public String getMetaDbPath() {
        return new File(getCurrentProjectPath(), META_DB_FILE).getPath();
    }

    public String getVectorDbPath() {
        return new File(getCurrentProjectPath(), VECTOR_DB_FILE).getPath();
    }

    public String getRasterDbPath(int dbIndex) {
        // Locale.ENGLISH keeps the index in ASCII digits, so index 3 gives raster_3.sqlite in the
        // current project folder.
        return new File(getCurrentProjectPath(), String.format(java.util.Locale.ENGLISH, RASTER_DB_FILE, dbIndex)).getPath();
    }

    public int getSelectedMapId() {
        return prefs.getInt(SELECTED_MAP_ID_KEY, -1);
    }

    public void setSelectedMapId(int mapId) {
        prefs.edit().putInt(SELECTED_MAP_ID_KEY, mapId).commit();
    }

    public int getSelectedMapCrs() {
        // Defaults to the project EPSG code until a map CRS has been set.
        return prefs.getInt(SELECTED_MAP_CRS_KEY, getProjectEpsg());
    }

    public void setSelectedMapCrs(int crs) {
        prefs.edit().putInt(SELECTED_MAP_CRS_KEY, crs).commit();
    }

    /**
     * Whether a map was ever chosen.
     */
    public boolean mapPropertiesInitialized() {
        // True once setSelectedMapId has ever run, even if it stored -1.
        return prefs.contains(SELECTED_MAP_ID_KEY);
    }

    public boolean getInvalidMapId() {
        return prefs.getBoolean(INVALID_MAP_ID_KEY, false);
    }

    public void setInvalidMapId(boolean invalid) {
        prefs.edit().putBoolean(INVALID_MAP_ID_KEY, invalid).commit();
    }

    public boolean getPersistentAttributes() {
        return prefs.getBoolean(PERSISTENT_ATTRIBUTES_KEY, false);
    }

    public void setPersistentAttributes(boolean persistent) {
        prefs.edit().putBoolean(PERSISTENT_ATTRIBUTES_KEY, persistent).commit();
    }

    /**
     * The colour filter the map is drawn with; 0 draws it as it is.
     */
    public int getColorFilter() {
        return prefs.getInt(COLOR_FILTER_KEY, 0);
    }

    public int getDensityDpi() {
        return context.getResources().getDisplayMetrics().densityDpi;
    }

    public String getLanguage() {
        return LocaleManager.getLanguage(context);
    }

    public void setLanguage(String language) {
        LocaleManager.setLanguage(context, language);
    }

    public boolean getNewVersionAvailable() {
        return prefs.getBoolean(NEW_VERSION_AVAILABLE_KEY, false);
    }

    public void setNewVersionAvailable(boolean available) {
        prefs.edit().putBoolean(NEW_VERSION_AVAILABLE_KEY, available).commit();
    }

    /**
     * -1 when no check was ever made.
     */
    public long getLastTimeStampOfUpdateCheck() {
        return prefs.getLong(LAST_UPDATE_CHECK_KEY, -1);
    }

    public void setLastTimeStampOfUpdateCheck(long timestamp) {
        prefs.edit().putLong(LAST_UPDATE_CHECK_KEY, timestamp).commit();
    }

    public boolean getAutoUpdateCheck() {
        return prefs.getBoolean(AUTO_UPDATE_CHECK_KEY, true);
    }

    public void setAutoUpdateCheck(boolean autoCheck) {
        prefs.edit().putBoolean(AUTO_UPDATE_CHECK_KEY, autoCheck).commit();
    }

    /**
     * The period of the automatic update check, in milliseconds.
     */
    public long getTimeOfUpdateCheck() {
        // Defaults to 7 days, which is 604800000 ms.
        return prefs.getLong(TIME_OF_UPDATE_CHECK_KEY, TimeUnit.DAYS.toMillis(7));
    }

    public void setTimeOfUpdateCheck(long period) {
        prefs.edit().putLong(TIME_OF_UPDATE_CHECK_KEY, period).commit();
    }

    public boolean getOfflineMode() {
        return prefs.getBoolean(OFFLINE_MODE_KEY, false);
    }

    /**
     * The SILP package last downloaded, which the import reads.
     */
    public void setSilpLastImportedProject(String path) {
        prefs.edit().putString(SILP_LAST_IMPORTED_PROJECT_KEY, path).commit();
    }

    public void setSilpLastImportedProjectIsUpdate(boolean isUpdate) {
        prefs.edit().putBoolean(SILP_LAST_IMPORTED_PROJECT_IS_UPDATE_KEY, isUpdate).commit();
    }

    public String getSilpLastImportedProject() {
        return prefs.getString(SILP_LAST_IMPORTED_PROJECT_KEY, null);
    }

    public boolean getSilpLastImportedProjectIsUpdate() {
        return prefs.getBoolean(SILP_LAST_IMPORTED_PROJECT_IS_UPDATE_KEY, false);
    }

    /**
     * The SILP service the user typed last: address, port, login, password and database, one a
     * line; null when none was typed.
     */
    public SilpConfiguration getSilpConfiguration() {
        String saved = prefs.getString(SILP_CONFIGURATION_KEY, null);
        if (saved == null) {
            return null;
        }
        // The -1 limit keeps trailing empty parts, so "h\n80\nu\np\n" still yields five parts, the
        // last one empty.
        String[] parts = saved.split("\n", -1);
        // The port is parsed as an int, and a non-numeric value throws NumberFormatException.
        return new SilpConfiguration(parts[0], Integer.parseInt(parts[1]), parts[2], parts[3], parts[4]);
    }

    public void setSilpConfiguration(SilpConfiguration configuration) {
        // Stored as one text, one value per line, so no value may contain a newline if
        // getSilpConfiguration is to read it back.
        prefs.edit().putString(SILP_CONFIGURATION_KEY, configuration.getAddress() + "\n" + configuration.getPort() + "\n"
                + configuration.getLogin() + "\n" + configuration.getPass() + "\n" + configuration.getDbName()).commit();
    }
}
