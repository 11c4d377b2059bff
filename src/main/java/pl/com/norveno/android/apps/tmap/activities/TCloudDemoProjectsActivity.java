/*
 * Shows a list of downloadable demo projects and lets the user download any project not already
 * present. On each resume it fetches a JSON array from a URL held in a string resource, adding the
 * app language as a query parameter, and parses it into the adapter. On each pause it cancels
 * every request on the shared HTTP client. The names of projects already present come from the
 * launching intent (or the saved state) and are kept in existingProjects, which the adapter uses
 * to grey out matching rows. When a download task reports back through taskFinished, the
 * downloaded name is added to existingProjects and the adapter redraws.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.json.JSONArray;
import org.json.JSONException;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.data.TCloudDemoProject;
import pl.com.norveno.android.apps.tmap.activities.data.TCloudDemoProjectListParser;
import pl.com.norveno.android.apps.tmap.dialogs.TCloudDemoProjectDownloadDialog;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.commons.util.SizePresenter;
import pl.com.norveno.android.libs.mapdata.projects.ProjectTaskFeedback;
import pl.com.norveno.android.libs.mapdata.projects.ProjectTaskResult;
import pl.com.norveno.android.libs.mapdata.projects.ProjectTaskTag;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Serves as the ProjectTaskFeedback for download tasks. Only taskFinished does any work;
 * updateProgress has an empty body.
 */
public class TCloudDemoProjectsActivity extends ActivityWithAdjustedActionBar
        implements View.OnClickListener, ProjectTaskFeedback {

    /**
     * Key for the ArrayList<String> of project names already present, used in both the intent
     * extras and the saved state. onCreate reads it from a Bundle it does not null-check, so the
     * launching intent must carry extras.
     */
    public static final String EXISTING_PROJECTS_KEY = "existingProjects";

    private static final String TAG = TCloudDemoProjectsActivity.class.getSimpleName();
    private static final String DIALOG_TAG = "dialog";
    /**
     * The client is static, so one client and its pending requests are shared by every instance of
     * this activity, and onPause cancels all of them.
     */
    private static AsyncHttpClient client = new AsyncHttpClient();

    private DemoProjectsAdapter adapter;
    /**
     * Holds names that are compared against TCloudDemoProject.getName() in the adapter. When a
     * download finishes, this field is replaced with a new list rather than changed in place.
     */
    private ArrayList<String> existingProjects;
    private View loadingView;
    private ListView projectsList;
    private TextView emptyView;

    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(LocaleManager.updateResources(context));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tcloud_demo_projects);
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // After recreation the list comes from onSaveInstanceState, so it includes names added by
        // taskFinished. On first launch it comes from the intent.
        Bundle data = savedInstanceState == null ? getIntent().getExtras() : savedInstanceState;
        existingProjects = data.getStringArrayList(EXISTING_PROJECTS_KEY);

        loadingView = findViewById(R.id.loading_view);
        projectsList = findViewById(R.id.demo_projects_list);
        emptyView = findViewById(R.id.empty_view);
        // With the empty view registered, the ListView shows emptyView instead of itself when the
        // adapter has no items. An empty or failed load therefore shows the text set by
        // onListRetrieved.
        projectsList.setEmptyView(emptyView);

        adapter = new DemoProjectsAdapter(this, existingProjects);
        projectsList.setAdapter(adapter);

        findViewById(R.id.close).setOnClickListener(this);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putStringArrayList(EXISTING_PROJECTS_KEY, existingProjects);
        super.onSaveInstanceState(outState);
    }

    /**
     * Ends the loading state by swapping the loading view for the list and setting the text shown
     * if the list is empty. Each callback path of the request below finishes here.
     */
    private void onListRetrieved(String emptyText) {
        emptyView.setText(emptyText);
        projectsList.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The list is hidden and the loading view shown on every resume, so returning to this
        // screen reloads the whole list.
        projectsList.setVisibility(View.GONE);
        loadingView.setVisibility(View.VISIBLE);

        // For example, with language "pl" the builder appends lang=pl after ? or after & when the
        // resource URL already has a query.
        Uri projectListUrl = Uri.parse(getString(R.string.tcloud_demo_project_list_url)).buildUpon()
                .appendQueryParameter("lang", AppProperties.getInstance().getLanguage())
                .build();
        client.get(projectListUrl.toString(), new JsonHttpResponseHandler(){

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONArray response) {
                // Only status 200 counts as success. Any other status, or a JSONException from
                // parsing, falls through to the second fixed message below.
                if (statusCode == HttpStatus.SC_OK) {
                    TCloudDemoProjectListParser parser = new TCloudDemoProjectListParser();
                    try {
                        List<TCloudDemoProject> projectList = parser.parseProjectList(response);
                        // Clearing first keeps a reload after onResume from duplicating rows
                        // already in the adapter.
                        adapter.clear();
                        adapter.addAll(projectList);
                        // This text shows only if parsing succeeded but produced no projects,
                        // because the empty view is hidden once the adapter has items.
                        onListRetrieved("Brak projektów demonstracyjnych");
                        return;
                    } catch (JSONException e) {
                        Log.e(TAG, "Cannot parse server response");
                    }
                }
                onListRetrieved("Błąd pobierania danych z tCloud");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String errorResponse, Throwable e) {
                // Network and HTTP failures show a localized resource string, unlike the fixed
                // texts used in onSuccess.
                onListRetrieved(getString(R.string.tcloud_services_error));
            }
        });
    }

    @Override
    protected void onPause() {
        // Passing true also interrupts requests already running, not only queued ones.
        client.cancelAllRequests(true);
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        // The close button reports RESULT_OK, just as back and the up arrow do.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    @Override
    public void taskFinished(ProjectTaskTag tag, ProjectTaskResult result) {
        // Results that arrive after finish() has been called are ignored.
        if (isFinishing()) {
            return;
        }
        // DIALOG_TAG is the tag the adapter uses to show the download dialog, so this finds the
        // dialog opened from a row of this screen.
        Fragment field = getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (field != null && field instanceof TCloudDemoProjectDownloadDialog) {
            TCloudDemoProjectDownloadDialog dialog = (TCloudDemoProjectDownloadDialog) field;
            String justDownloadedFileName = dialog.getCurrentDownloadedProjectName();
            if (justDownloadedFileName != null) {
                // Copies before adding so the list the adapter currently holds is not changed in
                // place. updateExistingProjects then copies it again and redraws, which switches
                // that row's button to the downloaded state.
                existingProjects = new ArrayList<>(existingProjects);
                existingProjects.add(justDownloadedFileName);
                adapter.updateExistingProjects(existingProjects);
            }
            // The dialog is notified whether or not it returned a file name.
            dialog.projectImported();
        }
    }

    @Override
    public void updateProgress(String progress) {

    }

    /**
     * Binds each TCloudDemoProject to a row. For each row it chooses either a dimmed,
     * non-clickable downloaded icon or an active button that opens the download dialog.
     */
    private static class DemoProjectsAdapter extends ArrayAdapter<TCloudDemoProject> {

        private static final String EPSG_TEMPLATE = "EPSG: %d";
        private final LayoutInflater inflater;
        private final Context context;
        /**
         * Not final, because updateExistingProjects replaces it with a copy of the list it is
         * given.
         */
        private List<String> existingProjects;

        public DemoProjectsAdapter(Context context, List<String> existingProjects) {
            super(context, R.layout.list_item_tcloud_demo_project);
            inflater = LayoutInflater.from(context);
            this.context = context;
            this.existingProjects = existingProjects;
        }

        public void updateExistingProjects(List<String> existingProjects) {
            this.existingProjects = new ArrayList<>(existingProjects);
            notifyDataSetChanged();
        }

        @Override
        public View getView(int position, View reuseView, ViewGroup parent) {
            if (reuseView == null) {
                reuseView = inflater.inflate(R.layout.list_item_tcloud_demo_project, parent, false);
            }
            // Child views are looked up once per row view and cached in its tag, so later binds of
            // a recycled row reuse them.
            ViewHolder holder = (ViewHolder) reuseView.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.projectName = reuseView.findViewById(R.id.project_name);
                holder.projectEpsg = reuseView.findViewById(R.id.project_epsg);
                holder.projectSize = reuseView.findViewById(R.id.project_size);
                holder.projectDesc = reuseView.findViewById(R.id.project_desc);
                holder.downloadButton = reuseView.findViewById(R.id.download_btn);
                // Stores the bottom padding as inflated. Downloaded rows double the padding, so
                // reading it again from a recycled view would pick up the doubled value and keep
                // growing it.
                holder.padding = holder.downloadButton.getPaddingBottom();
                reuseView.setTag(holder);
            }
            final TCloudDemoProject project = getItem(position);
            holder.projectName.setText(project.getName());

            if (TextUtils.isEmpty(project.getDescription())) {
                holder.projectDesc.setVisibility(View.GONE);
            } else {
                holder.projectDesc.setVisibility(View.VISIBLE);
                holder.projectDesc.setText(project.getDescription());
            }

            final String projectFile = project.getFile();

            // A code of zero or below leaves the label empty. Otherwise, for example, 2180 is
            // shown as "EPSG: 2180".
            if (project.getEpsg() > 0) {
                holder.projectEpsg.setText(String.format(Locale.getDefault(), EPSG_TEMPLATE, project.getEpsg()));
            } else {
                holder.projectEpsg.setText("");
            }

            holder.projectSize.setText(SizePresenter.humanReadableByteCount(project.getSize()));

            int padding = holder.padding;
            // Rows are matched by project name, not by the file name sent to the dialog. A matched
            // row gets 30% alpha, no clicks and double padding, so an inflated padding of 8 px
            // becomes 16 px on every side. Both branches set the image, clickability and alpha, so
            // a recycled row does not keep the other state.
            if (existingProjects.contains(project.getName())) {
                holder.downloadButton.setClickable(false);
                holder.downloadButton.setAlpha(0.3f);
                holder.downloadButton.setImageResource(R.drawable.ic_downloaded);
                padding *= 2;
            } else {
                holder.downloadButton.setImageResource(R.drawable.ic_download);
                holder.downloadButton.setClickable(true);
                holder.downloadButton.setAlpha(1f);
                // The listener captures this row's projectFile and passes it to the dialog under
                // the "projectFile" argument.
                holder.downloadButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        TCloudDemoProjectDownloadDialog dialog = new TCloudDemoProjectDownloadDialog();
                        Bundle args = new Bundle(1);
                        args.putString("projectFile", projectFile);
                        dialog.setArguments(args);
                        dialog.setCancelable(false);
                        // The adapter's context must be the activity passed in onCreate for this
                        // cast to work. DIALOG_TAG is the tag that taskFinished later searches
                        // for.
                        dialog.show(((Activity) context).getFragmentManager(), DIALOG_TAG);
                    }
                });
            }
            holder.downloadButton.setPadding(padding, padding, padding, padding);

            return reuseView;
        }

        /**
         * padding holds the base value read when the row was first bound, not the button's current
         * padding.
         */
        private class ViewHolder {
            TextView projectName;
            TextView projectEpsg;
            TextView projectSize;
            TextView projectDesc;
            ImageButton downloadButton;
            int padding;
        }
    }
}
