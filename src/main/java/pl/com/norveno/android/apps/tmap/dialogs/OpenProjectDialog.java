/*
 * Lets the user open either a local project other than the current one or a zip picked through
 * another app. Picking a file chains two results. First, the chosen URI is copied into the app by
 * a helper activity. Then the copied file is handed to the project management screen, whose result
 * returns to the host activity. Choosing a list item opens that project with the listener set from
 * outside and then checks whether it needs syncing.
 */
package pl.com.norveno.android.apps.tmap.dialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.ProjectManagementActivity;
import pl.com.norveno.android.libs.commons.filepicker.DownloadFileFromUriActivity;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectManager;
import pl.com.norveno.android.libs.mlasextension.sync.ProjectSyncRequiredChecker;

public class OpenProjectDialog extends DialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * The two request codes tell the result steps apart in onActivityResult; the copy step's code
     * stays private to this dialog.
     */
    public static final int FILE_SELECT_CODE = 4242;
    private static final int FILE_COPY_CODE = 4243;
    /**
     * Stays null until set from outside and is not saved with the fragment, so a recreated dialog
     * opens projects with no listener.
     */
    private MapProjectManager.OnMapProjectOpenListener mOnMapProjectOpenListener = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The list is filled once when the view is built, with the project currently open left
        // out.
        List<String> projects = MapProjectManager.getProjectsExcludingCurrent();
        getDialog().setTitle(R.string.open_project);
        View view = inflater.inflate(R.layout.dialog_open_project, container, false);
        ListView localProjectsList = view.findViewById(R.id.local_projects_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.list_item, R.id.rowtext, projects);
        localProjectsList.setAdapter(adapter);
        localProjectsList.setOnItemClickListener(this);
        view.findViewById(R.id.pick_file_btn).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.pick_file_btn){
            showFileChooser();
        }
    }

    private void showFileChooser() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("application/zip");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        try {
            // Started from the fragment, not the activity, so the result comes back to this
            // dialog's onActivityResult.
            startActivityForResult(
                    Intent.createChooser(intent, "Select a File to Upload"),
                    FILE_SELECT_CODE);
        } catch (ActivityNotFoundException ex) {
            // When no app can answer the content request, the user is told instead of the call
            // failing.
            Toast.makeText(getActivity(), "Please install a File Manager.",
                    Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The picked zip is copied into the app, then imported and opened by the projects' screen as a
     * zip that it is opened with.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or copy, or a missing result intent, matches neither branch and leaves
        // the dialog open.
        if (requestCode == FILE_SELECT_CODE && resultCode == Activity.RESULT_OK && data != null) {
            startActivityForResult(DownloadFileFromUriActivity.intoCache(getActivity(), data.getData()), FILE_COPY_CODE);
        } else if (requestCode == FILE_COPY_CODE && resultCode == Activity.RESULT_OK && data != null) {
            File zip = (File) data.getSerializableExtra(DownloadFileFromUriActivity.DOWNLOADED_FILE_RESULT_KEY);
            // Started from the activity so that its result still reaches the activity after this
            // dialog is dismissed.
            getActivity().startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(zip), getActivity(), ProjectManagementActivity.class),
                    ProjectManagementActivity.PROJECT_CHANGE_REQ_CODE);
            dismiss();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String project_name = (String) parent.getItemAtPosition(position);
        // A dialog no longer attached has no context to open the project with, so the click is
        // ignored.
        if(getActivity() != null) {
            MapProjectManager.openProject(project_name, getActivity().getApplicationContext(), mOnMapProjectOpenListener);
            ProjectSyncRequiredChecker.checkIfProjectNeedsSync(getActivity(), project_name);
        }

    }

    public void setOnMapProjectOpenListener(MapProjectManager.OnMapProjectOpenListener onMapProjectOpenListener) {
        mOnMapProjectOpenListener = onMapProjectOpenListener;
    }
}
