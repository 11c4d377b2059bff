/*
 * Shows a dialog that offers to save or share one file, whose path comes from the fragment
 * arguments. The first row always saves the file on the device. The remaining rows list the
 * activities that can view the file, when VIEW_FILE is set, followed by those that can receive it
 * through ACTION_SEND. onCreateDialog queries the PackageManager, stores the matches in resolved,
 * and records how many of them are viewers in viewFileResolveInfoLimit. handleClick later uses
 * that same list and limit to turn a tapped row back into an explicit intent. Every file URI is
 * built by FileProvider with the authority "<package name>.provider".
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.commons.R;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.filepicker.FilePickerTypes;
import pl.com.norveno.android.libs.commons.io.FileHelper;

public class IntentPicker extends AppCompatDialogFragment {

    public static final String TAG = "IntentPicker";

    public static final String INTENT_PICKER_DIALOG_FRAGMENT = "intent_picker_dialog_fragment";

    /**
     * a String key used to pass the path of a file that the application will
     * try to send to other applications
     */
    public static final String FILE_URI_KEY = "fileUriKey";

    /**
     * a String key used to pass a mime type of the file that will be sent;
     * "application/zip" is used when none is passed
     */
    public static final String FILE_MIME_TYPE = "fileMimePicker";

    /**
     * Boolean argument key, false by default; when true, viewer activities are queried and listed
     * before the send targets.
     */
    public static final String VIEW_FILE = "viewFile";

    /**
     * Key for the success message, read from the arguments or the saved state; when it is absent,
     * R.string.intent_picker_save_on_device_success is used.
     */
    public static final String SUCCESS_MSG_KEY = "successMsgKey";

    /**
     * Padding in dip between a row's icon and its label; getView converts it to pixels.
     */
    private static final float COMPOUND_DRAWABLE_PADDING_DIP = 8;

    private static final String ZIP_FILE_PATH_KEY = "zipFilePath";

    private String fileMimeType = "application/zip";
    /**
     * Viewer entries sit at indexes 0 to viewFileResolveInfoLimit - 1 and send entries follow;
     * index i here is dialog row i + 1, because the save row comes first.
     */
    private List<ResolveInfo> resolved;
    private int viewFileResolveInfoLimit;
    private boolean addViewIntents;

    protected String successMsg;
    /**
     * Set only when the user picks the save row; kept across recreation through
     * onSaveInstanceState.
     */
    protected String zipFilePath;

    public String getZipFilePath() {
        return zipFilePath;
    }

    private class IntentItem {

        public final Drawable icon;
        public final CharSequence label;

        public IntentItem(Drawable icon, CharSequence label) {
            super();
            this.icon = icon;
            this.label = label;
        }
    }

    private class ItemsAdapter extends ArrayAdapter<IntentItem> {

        private final int drawableDimension;

        public ItemsAdapter(Context context, List<IntentItem> data) {
            super(context, android.R.layout.select_dialog_item, android.R.id.text1, data);
            // getDimension returns pixels, and the cast truncates them, so every icon is this many
            // pixels square.
            drawableDimension = (int) context.getResources().getDimension(R.dimen.button_size_forced_small);
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            TextView textView = view.findViewById(android.R.id.text1);

            IntentItem item = getItem(position);
            // setCompoundDrawables draws the drawable using its current bounds, so without this
            // call the icon would have no size.
            item.icon.setBounds(0, 0, drawableDimension, drawableDimension);

            //apply drawable and reduce its padding
            textView.setCompoundDrawables(item.icon, null, null, null);
            textView.setText(item.label);
            // Rounds dip to px: at density 2.0, 8 * 2.0 + 0.5 = 16.5, which the cast makes 16; at
            // density 1.5, 12.5 becomes 12.
            float padding = COMPOUND_DRAWABLE_PADDING_DIP * IntentPicker.this.getResources().getDisplayMetrics().density + 0.5f;
            textView.setCompoundDrawablePadding((int) padding);
            return view;
        }
    }

    /**
     * Needs arguments holding FILE_URI_KEY; the path is captured by the click listener, so each
     * action uses the same file.
     */
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        final String zipPath = args.getString(FILE_URI_KEY);
        fileMimeType = args.getString(FILE_MIME_TYPE, "application/zip");
        addViewIntents = args.getBoolean(VIEW_FILE, false);
        List<IntentItem> items = new ArrayList<>();
        // The save row is added first so that it is always position 0, which is why handleClick
        // receives position - 1.
        items.add(new IntentItem(getResources().getDrawable(R.drawable.ic_action_save_dk),
                getString(R.string.intent_picker_save_on_device)
        ));

        if (addViewIntents)
            resolved = prepareViewIntents(zipPath, fileMimeType);

        if (resolved != null && resolved.size() > 0) {
            // view activities come first; indexes below this limit are opened with ACTION_VIEW
            viewFileResolveInfoLimit = resolved.size();
        } else {
            // With no viewers the limit is 0, so every tapped row is sent with ACTION_SEND; the
            // fresh list gives addAll a target.
            viewFileResolveInfoLimit = 0;
            resolved = new ArrayList<>();
        }

        // Send targets are appended after the viewers, so an app that handles both actions appears
        // twice, once for each action.
        resolved.addAll(prepareIntents(zipPath, fileMimeType));

        if (resolved != null && resolved.size() > 0) {
            // Rows are built in the order of resolved, which keeps row position - 1 equal to the
            // index in resolved.
            for (ResolveInfo ri : resolved)
                items.add(new IntentItem(ri.loadIcon(getActivity().getPackageManager()), ri.loadLabel(getActivity().getPackageManager())));
        }
        ItemsAdapter adapter = new ItemsAdapter(getActivity(), items);

        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        ListView lv = new ListView(getActivity());
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position == 0) {
                    // zapisz plik
                    saveToFile(zipPath);
                } else {
                    handleClick(position - 1, zipPath); //we shifted the index because save event, we need to reverse that
                    dismiss();
                }
            }
        });
        b.setView(lv);
        // zipFilePath can only be restored from saved state, because the arguments never carry it.
        if (savedInstanceState != null) {
            zipFilePath = savedInstanceState.getString(ZIP_FILE_PATH_KEY, null);
            successMsg = savedInstanceState.getString(SUCCESS_MSG_KEY,
                    getString(R.string.intent_picker_save_on_device_success));
        } else
            successMsg = getArguments().getString(SUCCESS_MSG_KEY,
                    getString(R.string.intent_picker_save_on_device_success));

        return b.create();
    }


    /**
     * Only non-null values are written, so on restore the getString defaults apply to anything
     * left out.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (zipFilePath != null)
            outState.putString(ZIP_FILE_PATH_KEY, zipFilePath);
        if (successMsg != null)
            outState.putString(SUCCESS_MSG_KEY, successMsg);
        super.onSaveInstanceState(outState);
    }

    /**
     * Lists activities that accept ACTION_SEND with this MIME type and the file's content URI as
     * EXTRA_STREAM; MATCH_DEFAULT_ONLY keeps only activities that declare the default category.
     * Returns a new list so the caller can append to it.
     */
    private List<ResolveInfo> prepareIntents(String zipPath, String fileMimePicker) {
        List<ResolveInfo> resolved;
        Uri src;
        Intent i;
        File zip = new File(zipPath);

        src = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".provider",
                zip);
        i = new Intent();
        i.setAction(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, src);
        i.setType(fileMimePicker);
        PackageManager pm = getActivity().getPackageManager();
        resolved = new ArrayList<>(pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY));
        return resolved;
    }

    private List<ResolveInfo> prepareViewIntents(String zipPath, String fileMimePicker) {
        List<ResolveInfo> resolved;
        Uri src;
        Intent i;
        File zip = new File(zipPath);

        src = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".provider",
                zip);
        i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.putExtra(Intent.EXTRA_STREAM, src);
        // setDataAndType is used because calling setData or setType on its own clears the other
        // value.
        i.setDataAndType(src, fileMimePicker);
        PackageManager pm = getActivity().getPackageManager();
        resolved = new ArrayList<>(pm.queryIntentActivities(i, PackageManager.MATCH_DEFAULT_ONLY));
        return resolved;
    }

    /**
     * Records the path so it survives recreation, hands the file to FilePickerHelper with a type
     * derived from its extension, then closes without requiring saved state.
     */
    private void saveToFile(String zipPath) {
        zipFilePath = zipPath;

        File file = new File(zipFilePath);
        FilePickerHelper.selectFileToAutoUpload(this.getActivity(), file, FilePickerTypes.determineByExtension(FileHelper.getExtensionOfFile(file)));

        dismissAllowingStateLoss();
    }

    private void handleClick(int id, String zipPath) {
        Intent i;
        Uri src;
        File zip = new File(zipPath);
        src = FileProvider.getUriForFile(
                getActivity(),
                getActivity().getPackageName() + ".provider",
                zip);
        i = new Intent();
        // Example: with 2 viewers and 3 senders, ids 0 and 1 open with ACTION_VIEW and ids 2 to 4
        // use ACTION_SEND.
        if (id < viewFileResolveInfoLimit) {
            i.setAction(Intent.ACTION_VIEW);
            i.setDataAndType(src, fileMimeType);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            // NO_HISTORY keeps the viewer out of the back stack, and the grant lets the viewer
            // read the content URI.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            i.setAction(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_STREAM, src);
            i.setType(fileMimeType);
        }

        ResolveInfo ri = resolved.get(id);
        // Naming the class makes the intent explicit, so the chosen activity starts directly
        // without a system chooser.
        i.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
        getActivity().startActivity(i);
    }
}
