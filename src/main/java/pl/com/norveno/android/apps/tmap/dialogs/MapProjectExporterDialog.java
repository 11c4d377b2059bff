/*
 * Shows the current project's name and an export button. Pressing the button swaps it for a
 * progress view and starts an export that reports back through this dialog's two handler methods.
 * A finished export is offered to other apps as a zip through a send intent. A failed export
 * closes the dialog with a short message.
 */
package pl.com.norveno.android.apps.tmap.dialogs;

import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.mapdata.projects.MapProjectExporter;
import pl.com.norveno.android.libs.properties.AppProperties;

/**
 * Zip project and let user save the file.
 */
public class MapProjectExporterDialog extends DialogFragment implements View.OnClickListener, MapProjectExporter.OnMapProjectExportedHandler {
    /**
     * Request code for the share intent. The result goes to the host activity, not to this dialog,
     * which is dismissed right after.
     */
    public static final int SHARE_ACTION_CODE  = 4243;
    private View exportBtn;
    private View exportProgress;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_project_exporter, container, false);
        exportBtn = view.findViewById(R.id.export_btn);
        exportProgress = view.findViewById(R.id.export_progress);
        TextView projectName = ((TextView) view.findViewById(R.id.project_name));
        projectName.setText(String.format(getString(R.string.dialog_export_project_name),
                AppProperties.getInstance().getCurrentProjectName()));
        exportBtn.setOnClickListener(this);
        getDialog().setTitle(R.string.dialog_export_title);
        return view;
    }

    @Override
    public void onClick(View v) {
        if (v.getId()==R.id.export_btn){
            exportProgress.setVisibility(View.VISIBLE);
            // Hiding the button keeps a second export from being started while one is running.
            exportBtn.setVisibility(View.GONE);
            MapProjectExporter.export(AppProperties.getInstance().getCurrentProjectName(), this);
        }
    }

    @Override
    public void onMapProjectExported(String project_name, File exported_file) {
        // a dialog closed or rebuilt meanwhile has no screen to share from
        if (getActivity() == null) {
            return;
        }
        Log.i("ExporterDialog", "Sending file " + exported_file.getAbsolutePath() );
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        // The exported file is passed as a file URI and typed as zip so that receiving apps can
        // open it.
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(exported_file));
        intent.setType("application/zip");
        getActivity().startActivityForResult(intent, SHARE_ACTION_CODE);
        // Dismissed only after the send intent is started, so the activity reference used above is
        // still valid.
        dismiss();
    }

    @Override
    public void onExportError() {
        // Uses the same guard as the success path, since the error can also arrive after the
        // dialog has gone.
        if (getActivity() == null) {
            return;
        }
        // Dismissal comes first; the toast still has a context because the activity was checked
        // just above.
        dismiss();
        Toast.makeText(getActivity(), R.string.dialog_export_error, Toast.LENGTH_SHORT).show();
    }
}
