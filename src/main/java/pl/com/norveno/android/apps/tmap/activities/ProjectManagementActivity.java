/*
 * Lists the map projects stored as subdirectories of the projects path and lets the user open,
 * create, import, copy, export or remove them. onCreate checks that the feature is enabled, then
 * fills ProjectsAdapter from saved state or from a background directory scan. It also reattaches
 * any project task kept across a configuration change. Long operations go through
 * ProjectManagementTasks, which reports back through updateProgress and taskFinished; these drive
 * the progress dialog, list reloads and the activity result. Opened with ACTION_VIEW, the screen
 * imports the intent's file once and turns off row clicks and the options menu.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.com.norveno.android.amldata.AMLDatabase;
import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.adapter.ActionItem;
import pl.com.norveno.android.libs.commons.adapter.ActionItemAdapter;
import pl.com.norveno.android.libs.commons.dialogs.IntentPicker;
import pl.com.norveno.android.libs.commons.dialogs.ProgressInfoDialogFragment;
import pl.com.norveno.android.libs.commons.epsg.EPSGProjectHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.filepicker.TransferFileCapableActivity;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.features.AppFeatureState;
import pl.com.norveno.android.libs.features.AppFeatures;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.VectorDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.cache.ARSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.TMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.VectorDatabaseCache;
import pl.com.norveno.android.libs.mapdata.db.cache.WMSDatabaseCache;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mapdata.projects.MetaProjectEditor;
import pl.com.norveno.android.libs.mapdata.projects.ProjectCommonTask;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;
import pl.com.norveno.android.libs.mapdata.projects.ProjectItem;
import pl.com.norveno.android.libs.mapdata.projects.ProjectManagementTasks;
import pl.com.norveno.android.libs.mapdata.projects.ProjectSizeAsyncLoader;
import pl.com.norveno.android.libs.mapdata.projects.ProjectTaskFeedback;
import pl.com.norveno.android.libs.mapdata.projects.ProjectTaskResult;
import pl.com.norveno.android.libs.mapdata.projects.ProjectTaskTag;
import pl.com.norveno.android.libs.mapdata.projects.StorageHelper;
import pl.com.norveno.android.libs.properties.AppProperties;

public class ProjectManagementActivity extends TransferFileCapableActivity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, ProjectTaskFeedback,
        ProjectNameDialog.ProjectNamePicked {


    /**
     * Log tag used by the storage permission check.
     */
    private static final String TAG = ProjectManagementActivity.class.getSimpleName();

    public static final int PROJECT_CHANGE_REQ_CODE = 6543;
    /**
     * Extra key of the result intent; it carries the name of the project that should be current
     * once this screen closes.
     */
    public static final String CHANGED_PROJECT_NAME_RESULT = "changedProjectNameResult";
    public static final String IMPORT_PROJECT_FILE_KEY = "importProjectFileKey";
    /**
     * Request code for the runtime storage permission request; onRequestPermissionsResult matches
     * it to resume the cloud import.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;

    /**
     * Bundle key for the scanned project list, so recreation can skip a new directory scan.
     */
    private static final String PROJECTS_LIST_KEY = "projectsListKey";
    /**
     * Bundle key for intentConsumed, so the ACTION_VIEW file is not imported a second time after
     * recreation.
     */
    private static final String IMPORT_INTENT_CONSUMED_KEY = "importIntentConsumedKey";
    /**
     * Request code of the cloud import screen; an OK result triggers a rescan of the projects
     * directory.
     */
    private static final int IMPORT_PROJECT_REQ_CODE = 6544;
    /**
     * Request code of the file picker; an OK result carries the downloaded file to import.
     */
    private static final int FILE_PICKER_REQUEST_CODE = 6686;

    private ProjectsAdapter projectsAdapter;
    private ListView projectsList;
    /**
     * Computes row sizes lazily for getView. It is created after each scan, or on restore from
     * saved state. The adapter is empty until then, so rows are only drawn once it exists.
     */
    private ProjectSizeAsyncLoader asyncLoader;
    /**
     * Current directory scan; onPause cancels it while unfinished and onResume restarts a
     * cancelled one.
     */
    private AsyncTask<File, Void, List<ProjectItem>> loaderTask = null;
    /**
     * Action of the launching intent, set only in onCreate; ACTION_VIEW selects view mode.
     */
    private String action = null;
    /**
     * True once the ACTION_VIEW data file has been handed to importProject.
     */
    private boolean intentConsumed = false;

    /**
     * Runs the copy, import, export and remove tasks and reports through ProjectTaskFeedback to
     * this activity.
     */
    private ProjectManagementTasks projectHelper;
    /**
     * Null while no progress dialog is tracked; updateProgress sets it lazily and
     * dismissProgressInfoDialog clears it.
     */
    private ProgressInfoDialogFragment progressInfoDialog;
    /**
     * Pattern picked in onCreate from the device 24-hour setting; getView formats each row's
     * modification time with it.
     */
    private SimpleDateFormat dateFormat;

    @Override
    protected void attachBaseContext(Context base) {
        // Passes the base context through LocaleManager.updateResources before attaching, so
        // resources load through the returned context.
        super.attachBaseContext(LocaleManager.updateResources(base));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the projects manager feature is not ENABLED, the activity throws instead of showing
        // any content.
        if (AppFeatures.getInstance().stateOfProjectsManager().equals(AppFeatureState.ENABLED)) {
            setTitle(R.string.project_mgmt_title);
            setContentView(R.layout.activity_project_management);
        } else {
            throw new IllegalStateException("Project manager is not available in this app");
        }
        if (DateFormat.is24HourFormat(this)) {
            dateFormat = new SimpleDateFormat(getString(R.string.datetime_24h_format));
        } else {
            dateFormat = new SimpleDateFormat(getString(R.string.datetime_12h_format));
        }
        findViewById(R.id.close).setOnClickListener(onCloseClickListener);

        Intent intent = getIntent();
        action = intent.getAction();

        // In view mode the adapter gets no current name, so no row is highlighted.
        projectsAdapter = new ProjectsAdapter(isInViewMode() ? null : ProjectHelper.getCurrentProjectName());
        projectsList = findViewById(R.id.projects_list);
        projectsList.setAdapter(projectsAdapter);
        projectsList.setOnItemClickListener(this);
        projectsList.setOnItemLongClickListener(this);
        // onSaveInstanceState always writes the list, so non-null saved state can be read
        // directly; an empty saved list is treated like a fresh start and rescanned, scrolling to
        // the current project.
        if (savedInstanceState == null || savedInstanceState.getParcelableArrayList(PROJECTS_LIST_KEY).size() == 0) {
            loadProjectsList(ProjectHelper.getCurrentProjectName());
        } else {
            // Restore path: the saved items go straight into the adapter, and asyncLoader is
            // created here because no scan's onPostExecute will create it.
            intentConsumed = savedInstanceState.getBoolean(IMPORT_INTENT_CONSUMED_KEY);
            ArrayList<ProjectItem> list = savedInstanceState.getParcelableArrayList(PROJECTS_LIST_KEY);
            projectsAdapter.updateItems(list);
            asyncLoader = new ProjectSizeAsyncLoader(this);
        }

        // A fresh task helper is made each time. A task retained by
        // onRetainCustomNonConfigurationInstance is handed back to it, so that task's progress and
        // completion reach this new instance.
        projectHelper = new ProjectManagementTasks(this);
        NonConfigurationObject nonConfigurationObject = (NonConfigurationObject) getLastCustomNonConfigurationInstance();
        if (nonConfigurationObject != null) {
            if (nonConfigurationObject.getProjectCommonTask() != null) {
                projectHelper.updateTask(nonConfigurationObject.getProjectCommonTask());
            }
        }
        // The file is imported only in view mode, with data present, and only once. The flag is
        // set first so saved state keeps it even if the import shows a dialog. The Uri's path is
        // used directly as a file path.
        if (isInViewMode() && intent.getData() != null && !intentConsumed) {
            intentConsumed = true;
            importProject(new File(intent.getData().getPath()));
        }

    }

    private boolean isInViewMode() {
        return Intent.ACTION_VIEW.equalsIgnoreCase(action);
    }

    /**
     * Keeps the running project task (possibly null) across a configuration change; onCreate reads
     * it back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        return new NonConfigurationObject(projectHelper.getCurrentTask());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(IMPORT_INTENT_CONSUMED_KEY, intentConsumed);
        // Saves a copy of the adapter's items under PROJECTS_LIST_KEY, which onCreate reads on
        // recreation.
        outState.putParcelableArrayList(PROJECTS_LIST_KEY, projectsAdapter.getListOfProjects());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // a load that onPause cancelled starts again
        if (loaderTask != null && loaderTask.isCancelled()) {
            // Null name means no scroll after the reload.
            loadProjectsList(null);
        }
    }

    @Override
    protected void onPause() {
        // Only an unfinished scan is cancelled; a finished one keeps isCancelled false, so
        // onResume does not reload.
        if (loaderTask != null && !loaderTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
            loaderTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.projects_menu, menu);
        // Returning false keeps the options menu hidden in view mode.
        return !isInViewMode();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Creating a project first needs StorageHelper's minimal free space; otherwise an error
        // dialog shows the free space left.
        if (item.getItemId() == R.id.projects_menu_create_new) {

            if (StorageHelper.isThereMinimalAmountOfFreeSpace()) {
                newProject();
            } else {
                showMemoryError();
            }

        } else if (item.getItemId() == R.id.projects_menu_import) {

            showImportprojectDialog();

        }
        // Every selected item counts as handled, including unknown ids.
        return true;
    }

    /**
     * Shows the free space in human-readable form inside the localized message; a touch outside
     * does not close it.
     */
    private void showMemoryError(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.no_external_memory_dialog_title);
        alertDialog.setIcon(R.drawable.ic_action_warning);
        alertDialog.setMessage(String.format(Locale.ENGLISH,
                getString(R.string.storage_management_insufficient_space_for_create_project),
                StorageHelper.getFreeSpaceHumanReadable()));
        alertDialog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Returns ProjectHelper's current project name, closes the cached databases, then finishes.
     */
    private View.OnClickListener onCloseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            setResult(RESULT_OK, new Intent().putExtra(CHANGED_PROJECT_NAME_RESULT, ProjectHelper.getCurrentProjectName()));
            reinitCache();
            finish();
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // NEW_PROJECT_REQ_CODE is the request of newProject(). The new project name arrives in the result
        // either way. On OK it is opened and returned to the caller. On cancel the previously
        // current project is reopened and the partly created one is removed without confirmation.
        if (requestCode == NewProjectActivity.NEW_PROJECT_REQ_CODE) {
            // The new project name comes under this literal key in both the OK and the cancelled
            // case.
            if (data != null && data.hasExtra("newProjectNameResultKey")) {
                String newProjectName = data.getStringExtra("newProjectNameResultKey");
                if (resultCode == RESULT_OK) {
                    updateSelectedProjectProperties(newProjectName);
                    setResult(RESULT_OK, new Intent().putExtra(CHANGED_PROJECT_NAME_RESULT, newProjectName));
                    reinitCache();
                    finish();
                } else if (resultCode == RESULT_CANCELED) {
                    // Reopens the project the adapter was built with before the partly created one
                    // is deleted silently.
                    updateSelectedProjectProperties(projectsAdapter.getCurrentProjectName());
                    removeProject(newProjectName, true);
                }
            }
        } else if (requestCode == IMPORT_PROJECT_REQ_CODE) {
            if (resultCode == RESULT_OK) {
                // Rescan so projects added by the cloud screen appear.
                loadProjectsList(null);
            }
        } else if (requestCode == FILE_PICKER_REQUEST_CODE && resultCode == RESULT_OK) {
            // The picker returns the downloaded file as a Serializable extra, which is cast to
            // File and validated by importProject.
            importProject((File) data.getSerializableExtra("downloaded_file_result_key"));
        }
        // Every result is also passed on to TransferFileCapableActivity.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The result comes back in onActivityResult under NEW_PROJECT_REQ_CODE.
     */
    private void newProject() {
        startActivityForResult(new Intent(this, NewProjectActivity.class), NewProjectActivity.NEW_PROJECT_REQ_CODE);
    }

    /**
     * Offers two sources in list order. Index 0 opens the local ZIP picker. Index 1 starts the
     * cloud import only when storage permission is already held; otherwise the permission request
     * is sent and onRequestPermissionsResult continues.
     */
    private void showImportprojectDialog() {
        List<ActionItem> actionItems = new ArrayList<>();
        actionItems.add(new ActionItem(R.drawable.ic_action_collection, R.string.project_import_source_local));
        actionItems.add(new ActionItem(R.drawable.import_cloud, R.string.import_from_cloud));
        ActionItemAdapter actionItemAdapter = new ActionItemAdapter(this, actionItems, R.dimen.map_button_size_forced_small, null);
        new AlertDialog.Builder(this)
                .setTitle(R.string.project_import_title)
                .setAdapter(actionItemAdapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            showFilePickerDialog();
                        } else if (which == 1) {
                            if (isStoragePermissionGranted()) {
                                startImportFromTCloud();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.close, null)
                .show();
    }

    private void startImportFromTCloud() {
        Intent intent = new Intent(this, TCloudDemoProjectsActivity.class);
        // Passes the names of the listed projects as "existingProjects".
        intent.putStringArrayListExtra("existingProjects", projectsAdapter.getProjectNames());
        startActivityForResult(intent, IMPORT_PROJECT_REQ_CODE);
    }

    /**
     * On API 23 and above both write and read storage must be granted. If either is missing, both
     * are requested and false is returned, so the caller must wait for the permission callback.
     * Below API 23 it returns true.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                requestPermissions(new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else { //permission is automatically granted on sdk<23 upon installation
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first grant result, the write permission, is checked before the cloud import
        // starts.
        if (requestCode == PICKER_REQUEST_STORAGE_PERMISSION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startImportFromTCloud();
        }
    }

    private void showFilePickerDialog() {
        // Lets the user choose a ZIP file, delivered later under FILE_PICKER_REQUEST_CODE.
        FilePickerHelper.selectFileToAutoDownload(ProjectManagementActivity.this, FilePickerTypes.ZIP, FILE_PICKER_REQUEST_CODE);
    }

    /**
     * Scans the projects path on a background thread and turns each subdirectory into a
     * ProjectItem. A non-null newProjectName makes the list scroll to that project once loading
     * ends.
     */
    private void loadProjectsList(final String newProjectName) {
        loaderTask = new AsyncTask<File, Void, List<ProjectItem>>() {

            @Override
            protected List<ProjectItem> doInBackground(File... path) {
                List<ProjectItem> projectItems = new ArrayList<>();
                // Only directories count as projects; plain files in the projects path are
                // skipped.
                FileFilter onlyDirs = new FileFilter() {
                    @Override
                    public boolean accept(File file) {
                        return file.isDirectory();
                    }
                };
                File[] dirList = path[0].listFiles(onlyDirs);
                File fProjectFile;
                int epsg;
                for (File file : dirList) {
                    fProjectFile = new File(file, "prj");
                    // Reset per directory: a project without a "prj" file keeps EPSG -1. For
                    // example, directory "b" with no prj shows the prefix followed by "-1".
                    epsg = -1;
                    if (fProjectFile.exists()) {
                        epsg = EPSGProjectHelper.readProjectEpsg(fProjectFile);
                    }
                    // Size is left null for lazy loading. Validity and version validity are
                    // checked against the vector and meta database versions this app uses.
                    ProjectItem projectItem = new ProjectItem(file.getName(), epsg, file.lastModified(), file, null,
                            ProjectHelper.isProjectValid(file),
                            ProjectHelper.isProjectVersionValid(file, VectorDatabaseHelper.DATABASE_VERSION, MetaDatabaseHelper.DATABASE_VERSION));
                    projectItems.add(projectItem);
                }
                return projectItems;
            }

            @Override
            protected void onPostExecute(List<ProjectItem> projectItems) {
                // A new size loader per scan goes with the new item list.
                asyncLoader = new ProjectSizeAsyncLoader(ProjectManagementActivity.this);
                projectsAdapter.updateItems(projectItems);
                // getPositionOfItem throws IllegalStateException when no item matches, so the name
                // must belong to a scanned directory; scroll offset is 0 and duration 150 ms.
                if (!StringUtils.isNullOrEmpty(newProjectName)){
                    ((ListView)findViewById(R.id.projects_list)).smoothScrollToPositionFromTop(
                            projectsAdapter.getPositionOfItem(newProjectName), 0, 150);
                }
                super.onPostExecute(projectItems);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new File(AppProperties.getInstance().getProjectsPath()));
    }

    /**
     * The project name is the file name without its extension, normalized by ProjectHelper. For
     * "Forest.zip" the candidate is the normalized form of "Forest". If that name already exists,
     * the user picks another name and the file path goes along as the source. Otherwise the import
     * starts at once. An invalid file only shows a toast.
     */
    private void importProject(File importProjectFile) {
        if (ProjectHelper.isFileValidProject(importProjectFile)) {
            String projectName = ProjectHelper.normalizeProjectName(FileHelper.getFileWithoutExtension(importProjectFile).getName());
            if (ProjectHelper.projectExists(projectName)) {
                showProjectNameDialog(importProjectFile.getAbsolutePath(), ProjectNameDialog.PICK_NAME_IMPORT_PROJECT);
            } else {
                projectHelper.importProject(importProjectFile, projectName);
            }
        } else {
            Toast.makeText(this, R.string.project_mgmt_invalid_project_file, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Silent removal skips both the current project check and the confirmation; the cancelled new
     * project path uses it. A non-silent request is refused with a toast for the current project,
     * and otherwise needs confirmation.
     */
    private void removeProject(final String projectName, final boolean silent) {
        if (silent) {
            projectHelper.removeProject(projectName, silent);
        } else {
            if (ProjectHelper.getCurrentProjectName().equals(projectName)) {
                Toast.makeText(this, R.string.project_remove_switch_project, Toast.LENGTH_LONG).show();
            } else {
                new AlertDialog.Builder(this)
                        .setTitle(R.string.dialog_project_title)
                        .setIcon(R.drawable.ic_action_warning)
                        .setMessage(Html.fromHtml(String.format(Locale.ENGLISH, getString(R.string.project_remove_confirmation), projectName)))
                        .setPositiveButton(
                                R.string.remove, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        projectHelper.removeProject(projectName, silent);
                                    }
                                })
                        .setNegativeButton(R.string.cancel, null).show();
            }
        }
    }


    private void copyProject(String projectName) {
        // Here the dialog's source value is a project name, unlike import, where it is a file
        // path.
        showProjectNameDialog(projectName, ProjectNameDialog.PICK_NAME_COPY_PROJECT);
    }

    /**
     * The name dialog gets the source value and request code as arguments and answers through
     * onPickedProjectName.
     */
    private void showProjectNameDialog(String srcNameValue, int requestCode) {
        Fragment fragment = new ProjectNameDialog();
        Bundle args = new Bundle();
        args.putString("srcNameValueKey", srcNameValue);
        args.putInt("requestCodeKey", requestCode);
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().add(fragment, ProjectNameDialog.TAG).commit();
    }


    private void showNotAvailable() {
        Toast.makeText(this, R.string.project_mgmt_option_not_available, Toast.LENGTH_LONG).show();
    }

    /**
     * Opens the project without a listener, then sets the invalid map id flag in AppProperties.
     */
    private void updateSelectedProjectProperties(String projectName) {
        MapProjectManager.openProject(projectName, this, MapProjectManager.NO_LISTENER);
        updateMapIdAndCrs();
    }

    private void updateMapIdAndCrs() {
        AppProperties.getInstance().setInvalidMapId(true);
    }


    /**
     * Holds its own copy of the items and highlights the row whose name equals currentProjectName
     * exactly.
     */
    private class ProjectsAdapter extends BaseAdapter {

        private List<ProjectItem> projectItems = new ArrayList<>();
        private String currentProjectName;

        public ProjectsAdapter(String currentProjectName) {
            this.currentProjectName = currentProjectName;
        }

        public void updateCurrentProject(String currentProjectName) {
            this.currentProjectName = currentProjectName;
            notifyDataSetChanged();
        }

        public String getCurrentProjectName() {
            return currentProjectName;
        }

        /**
         * Copies the incoming list, so later changes to the caller's list do not reach the
         * adapter, then redraws.
         */
        public void updateItems(List<ProjectItem> items) {
            this.projectItems = new ArrayList<>(items);
            notifyDataSetChanged();
        }

        /**
         * Returns a copy, which onSaveInstanceState stores.
         */
        public ArrayList<ProjectItem> getListOfProjects() {
            return new ArrayList<>(projectItems);
        }

        /**
         * Names come in list order, one per item.
         */
        public ArrayList<String> getProjectNames() {
            ArrayList<String> projectNames = new ArrayList<>(projectItems.size());
            for (ProjectItem p : projectItems) {
                projectNames.add(p.name);
            }
            return projectNames;
        }

        /**
         * Returns the first case-insensitive match; with no match it throws IllegalStateException
         * instead of returning -1.
         */
        public int getPositionOfItem(String projectName) {
            for (int i = 0; i < projectItems.size(); i++) {
                if (projectItems.get(i).name.equalsIgnoreCase(projectName)) {
                    return i;
                }
            }
            throw new IllegalStateException("Requested project not found");
        }

        /**
         * Returns null for a position at or past the end, including when the list is empty.
         */
        public ProjectItem getProjectItem(int position) {
            if (!projectItems.isEmpty() && projectItems.size() > position) {
                return projectItems.get(position);
            }
            return null;
        }

        @Override
        public int getCount() {
            return projectItems.size();
        }

        @Override
        public Object getItem(int position) {
            return projectItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * In view mode all rows are disabled, so item clicks cannot open a project.
         */
        @Override
        public boolean isEnabled(int position) {
            return !isInViewMode();
        }

        /**
         * Rows are recycled through a ViewHolder kept in the view tag. For this reason every state
         * set here (highlight, icon, enabled texts) is set in both branches, so a recycled row
         * drops its previous project's look.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            final ProjectItem projectItem = (ProjectItem) getItem(position);

            View itemView;
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                itemView = inflater.inflate(R.layout.list_item_project, null);
                holder.projectIcon = itemView.findViewById(R.id.project_item_icon);
                holder.nameText = itemView.findViewById(R.id.project_name);
                holder.sizeText = itemView.findViewById(R.id.project_size);
                holder.epsgText = itemView.findViewById(R.id.project_epsg);
                holder.dateText = itemView.findViewById(R.id.project_date);
                holder.projectIcon = itemView.findViewById(R.id.project_item_icon);
                holder.overflowButton = itemView.findViewById(R.id.project_overflow);
                itemView.setTag(holder);
            } else {
                itemView = convertView;
                holder = (ViewHolder) itemView.getTag();
            }
            holder.nameText.setText(projectItem.name);
            holder.sizeText.setSelected(true);
            // Shows the resource prefix followed by the EPSG code, for example -1 when no prj file
            // was found.
            holder.epsgText.setText(getText(R.string.current_epsg_prefix) + String.valueOf(projectItem.epsg));
            holder.dateText.setText(dateFormat.format(new Date(projectItem.lastModificationTime)));
            // action changes only in onCreate, so hiding the overflow button never needs undoing
            // within one activity.
            if(isInViewMode())
                holder.overflowButton.setVisibility(View.INVISIBLE);

            // A new listener per bind captures this row's item, so a recycled row opens the menu
            // for the project it now shows.
            holder.overflowButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPopup(v, projectItem);
                }
            });
            // Without a cached size the loader calculates it and fills sizeText; otherwise the
            // stored size is shown.
            if (StringUtils.isNullOrEmpty(projectItem.getProjectSize())) {
                asyncLoader.calculateProjectSize(projectItem, holder.sizeText);
            } else {
                holder.sizeText.setText(projectItem.getProjectSize());
            }
            // The current project gets the highlight background, selected texts and the launcher
            // icon. Other rows get no background and the plain project icon. On API 16 and above
            // setBackground is used, below it setBackgroundDrawable.
            if (isProjectSelected(projectItem.name)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.setBackground(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                } else {
                    itemView.setBackgroundDrawable(getResources().getDrawable(R.drawable.selected_background_colordrawable));
                }
                holder.sizeText.setSelected(true);
                holder.epsgText.setSelected(true);
                holder.dateText.setSelected(true);
                holder.projectIcon.setImageResource(R.drawable.ic_launcher);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    itemView.setBackground(null);
                } else {
                    itemView.setBackgroundDrawable(null);
                }
                holder.sizeText.setSelected(false);
                holder.epsgText.setSelected(false);
                holder.dateText.setSelected(false);
                holder.projectIcon.setImageResource(R.drawable.project_icon);
            }

            // Texts of an invalid project are disabled to grey it out; valid ones are re-enabled
            // because the row may have been recycled.
            if(!projectItem.isValid) {
                holder.sizeText.setEnabled(false);
                holder.epsgText.setEnabled(false);
                holder.dateText.setEnabled(false);
            } else {
                holder.sizeText.setEnabled(true);
                holder.epsgText.setEnabled(true);
                holder.dateText.setEnabled(true);
            }

            return itemView;
        }

        private boolean isProjectSelected(String projectName) {
            // Exact, case-sensitive comparison, unlike getPositionOfItem; a null current name
            // matches no row.
            return projectName.equals(currentProjectName);
        }

    }

    /**
     * Views of one row, cached in the row's tag.
     */
    private class ViewHolder {
        TextView nameText;
        TextView sizeText;
        TextView dateText;
        TextView epsgText;
        ImageButton overflowButton;
        ImageView projectIcon;
    }

    /**
     * Builds the per-project popup. The first two menu items, by position in project_options_menu,
     * are enabled only for valid projects.
     */
    private void showPopup(View v, final ProjectItem projectItem) {
        final PopupMenu popup = new PopupMenu(this, v);
        popup.getMenuInflater().inflate(R.menu.project_options_menu, popup.getMenu());
        popup.getMenu().getItem(0).setEnabled(projectItem.isValid);
        popup.getMenu().getItem(1).setEnabled(projectItem.isValid);

        // Force the popup menu to show item icons
        try {
            // Uses reflection to find the field named "mPopup" and call setForceShowIcon(true) on
            // the helper it holds. Any failure is printed and the popup still shows, without
            // icons.
            for (Field field : popup.getClass().getDeclaredFields()) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popup);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper
                            .getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod(
                            "setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int i = item.getItemId();
                if (i == R.id.project_menu_copy) {
                    copyProject(projectItem.name);
                    return true;
                } else if (i == R.id.project_menu_share) {
                    // Sharing first checks for an external GeoPackage. A null answer means the
                    // check failed and only a toast appears. True asks for confirmation in a
                    // dialog. False exports at once.
                    Boolean result = projectHasExternalGpkg(projectItem);
                    if (result == null) {
                        Toast.makeText(ProjectManagementActivity.this, R.string.project_mgmt_cant_check_meta, Toast.LENGTH_LONG).show();
                    } else if (result) {
                        showExternalGpkgDialog(projectItem.name);
                    } else {
                        projectHelper.exportProject(projectItem.name);
                    }
                    return true;
                } else if (i == R.id.project_menu_remove) {
                    // Non-silent removal, so the current project check and the confirmation both
                    // apply.
                    removeProject(projectItem.name, false);
                    return true;
                } else {
                    // Unknown item ids are left unhandled.
                    return false;
                }
            }
        });
        popup.show();
    }

    /**
     * Confirmation before export; only the Export button starts projectHelper.exportProject, and
     * touches outside do not close it.
     */
    private void showExternalGpkgDialog(final String name) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.no_external_memory_dialog_title);
        alertDialog.setIcon(R.drawable.ic_action_warning);
        alertDialog.setMessage(getString(R.string.project_mgmt_external_gpkg));
        alertDialog.setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                projectHelper.exportProject(name);
            }
        });
        alertDialog.setNegativeButton(R.string.cancel, null);
        AlertDialog dialog = alertDialog.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Tri-state answer: the metadata's true or false, or null when reading it throws SQLException
     * or IOException.
     */
    private Boolean projectHasExternalGpkg(ProjectItem item) {
        try {
            return MetaProjectEditor.hasExternalGpkg(this, item.name);
        } catch (SQLException|IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // A long press opens the same popup as the overflow button, anchored to that button in the
        // pressed row, and returns true to consume the event.
        final ProjectItem projectItem = (ProjectItem) projectsAdapter.getItem(position);
        View optionsView = view.findViewById(R.id.project_overflow);
        showPopup(optionsView, projectItem);
        return true;
    }

    /**
     * A corrupted project only shows a toast. A project newer than this app's database versions
     * shows a warning. Otherwise the project is opened, returned to the caller, the caches are
     * closed and the activity finishes.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        ProjectItem projectItem = projectsAdapter.getProjectItem(position);
        if (!projectItem.isValid) {
            Toast.makeText(this, R.string.project_mgmt_project_corrupted, Toast.LENGTH_LONG).show();
        } else if (!projectItem.isVersionValid) {
            showWarningMessage(getString(R.string.project_mgmt_project_newer_version));
        } else {
            String projectName = projectItem.name;
            updateSelectedProjectProperties(projectName);
            setResult(RESULT_OK, new Intent().putExtra(CHANGED_PROJECT_NAME_RESULT, projectName));
            reinitCache();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving with Back reopens ProjectHelper's current project and returns its name, so the
        // caller gets a result here too.
        updateSelectedProjectProperties(ProjectHelper.getCurrentProjectName());
        setResult(RESULT_OK, new Intent().putExtra(CHANGED_PROJECT_NAME_RESULT, ProjectHelper.getCurrentProjectName()));
        reinitCache();
        super.onBackPressed();
    }

    /**
     * The first progress message of a task creates or finds the dialog; later messages only update
     * its text.
     */
    @Override
    public void updateProgress(String info) {
        if (progressInfoDialog == null) {
            showProgressInfoDialog();
        }
        progressInfoDialog.setProgressInfo(info);
    }

    /**
     * The AML database is reinitialized only if an instance already exists. Then the vector, WMS,
     * ARS and TMS cache databases are closed.
     */
    private void reinitCache() {
        if (AMLDatabase.getInstance() != null) {
            AMLDatabase.initInstance(this);
        }
        VectorDatabaseCache.closeDbInstance();
        WMSDatabaseCache.closeDbInstance();
        ARSDatabaseCache.closeDbInstance();
        TMSDatabaseCache.closeDbInstance();
    }

    /**
     * Uses TAG + "fragment" as the tag, as dismissProgressInfoDialog does. A dialog already
     * present, for example after recreation, is reused; otherwise a non-cancelable one is added.
     * commitAllowingStateLoss lets progress arrive after state was saved.
     */
    private void showProgressInfoDialog() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragment");
        if (fragment != null) {
            progressInfoDialog = (ProgressInfoDialogFragment) fragment;
        } else {
            progressInfoDialog = new ProgressInfoDialogFragment();
            progressInfoDialog.setCancelable(false);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(progressInfoDialog, ProgressInfoDialogFragment.TAG + "fragment");
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Removes the dialog by tag and clears the field, so the next updateProgress shows a new one.
     */
    private void dismissProgressInfoDialog() {
        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentByTag(ProgressInfoDialogFragment.TAG + "fragment");
        if (f != null) {
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.remove(f);
            transaction.commitAllowingStateLoss();
        }
        progressInfoDialog = null;
    }

    /**
     * The progress dialog is dismissed first. ZIP_TASK shows a share picker with the result
     * message as the file Uri and keeps the list as it is. UNZIP_TASK succeeds only with a
     * non-empty result message, which holds the imported project directory name. A project too new
     * for this app triggers a warning, a cleared task and a rescan, then returns. Otherwise the
     * project is opened and the activity finishes.
     */
    @Override
    public void taskFinished(ProjectTaskTag taskTag, ProjectTaskResult result) {
        dismissProgressInfoDialog();

        if (taskTag.equals(ProjectTaskTag.ZIP_TASK)) {
            IntentPicker intentPicker = new IntentPicker();
            Bundle bundle = new Bundle();
            bundle.putString("successMsgKey", getString(R.string.project_saved_success));
            bundle.putString("fileUriKey", result.resultMsg);
            intentPicker.setArguments(bundle);
            getSupportFragmentManager().beginTransaction().add(intentPicker, "intent_picker_dialog_fragment").commitAllowingStateLoss();
        } else {
            if (taskTag.equals(ProjectTaskTag.UNZIP_TASK)) {
                if (result.success && !StringUtils.isNullOrEmpty(result.resultMsg) ) {
                    Toast.makeText(this, R.string.project_unzip_success, Toast.LENGTH_SHORT).show();
                    if (!ProjectHelper.isProjectVersionValid(new File(AppProperties.getInstance().getProjectsPath(), result.resultMsg), VectorDatabaseHelper.DATABASE_VERSION, MetaDatabaseHelper.DATABASE_VERSION)) {
                        showWarningMessage(getString(R.string.project_mgmt_project_newer_version));
                        projectHelper.updateTask(null);
                        loadProjectsList(null);
                        return;
                    } else {
                        updateSelectedProjectProperties(result.resultMsg);
                        setResult(RESULT_OK, new Intent().putExtra(CHANGED_PROJECT_NAME_RESULT, result.resultMsg));
                        reinitCache();
                        finish();
                    }
                } else if (!StringUtils.isNullOrEmpty(result.resultMsg)) {
                    // A failed import shows its message as a warning only when the message is
                    // non-empty.
                    showWarningMessage(result.resultMsg);
                }
            } else if (result.success && !StringUtils.isNullOrEmpty(result.resultMsg) ) {
                Toast.makeText(this, result.resultMsg, Toast.LENGTH_SHORT).show();
            } else if (!StringUtils.isNullOrEmpty(result.resultMsg)) {
                showWarningMessage(result.resultMsg);
            }
            // Clearing the task means the next configuration change retains nothing; the rescan
            // shows the result of the copy, import or removal.
            projectHelper.updateTask(null);
            loadProjectsList(null);
        }
    }

    /**
     * Warning dialog with a neutral OK button that only closes it.
     */
    private void showWarningMessage(String message) {
        new AlertDialog.Builder(this)
                .setIcon(R.drawable.ic_action_warning)
                .setTitle(R.string.warning)
                .setMessage(message)
                .setNeutralButton(R.string.ok, null)
                .show();
    }

    @Override
    public void onPickedProjectName(int requestCode, String srcName, String newName) {
        // Request codes come from showProjectNameDialog: PICK_NAME_COPY_PROJECT, where srcName is a
        // project name; PICK_NAME_IMPORT_PROJECT, where srcName is a file path.
        if (requestCode == ProjectNameDialog.PICK_NAME_COPY_PROJECT) {
            projectHelper.copyProject(srcName, newName);
        } else if (requestCode == ProjectNameDialog.PICK_NAME_IMPORT_PROJECT) {
            // The path is turned back into a File; the picked name replaces the one derived from
            // the file name.
            projectHelper.importProject(new File(srcName), newName);
        }
    }

    /**
     * Carries the running task, or null, from onRetainCustomNonConfigurationInstance to the next
     * onCreate.
     */
    class NonConfigurationObject {

        ProjectCommonTask projectCommonTask;

        public NonConfigurationObject(ProjectCommonTask projectCommonTask) {
            this.projectCommonTask = projectCommonTask;
        }

        public ProjectCommonTask getProjectCommonTask() {
            return projectCommonTask;
        }
    }
}
