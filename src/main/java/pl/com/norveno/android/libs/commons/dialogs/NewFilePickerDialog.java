/*
 * Shows a dialog that browses the file system and reports the choice through
 * NewOnFilePickedListener. onAttach checks storage permissions and finds the listener, either the
 * fragment tagged FILE_PICKER_DIALOG_FRAGMENT or the host activity; it dismisses the dialog when
 * permission is missing. onCreateDialog reads the picker type, filters and cancel flag from saved
 * state or arguments, then calls prepareInitialView. That opens the last directory stored in
 * SharedPreferences, or external storage when there is none. showDirectory stores each directory
 * it visits, so the next picker starts where this one stopped. Tapping a file picks it, and the
 * folder picker types also pick the current directory with the positive button.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import pl.com.norveno.android.libs.commons.R;

public class NewFilePickerDialog extends AppCompatDialogFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, DialogInterface.OnClickListener {

    /**
     * Name of the SharedPreferences file that holds the last visited directory.
     */
    private static final String PKG_NAME = "pl.com.norveno.android.libs.commons.filepicker";

    public static final String CANCEL_ON_TOUCH_OUTSIDE = "cancelOnTouchOutside";

    /**
     * Computed once when the class loads.
     */
    private static final String START_PATH = Environment.getExternalStorageDirectory().getPath();

    private static final String ROOT_DIR = "/";

    private static final String LAST_DIR_KEY = "lastDirectory";

    private TextView parentFolder;

    private View parentContainer;

    private NewFilePickerAdapter adapter;

    public static final String FILTER_EXTENSION = "filterExtensions";

    /**
     * Integer argument key; its value is compared with == against the PICKER_TYPE_ constants, so
     * each picker uses one type at a time.
     */
    public static final String PICKER_TYPE = "pickerType";

    public static final String FILE_PICKER_DIALOG_FRAGMENT = "filePickerDialogFragment";

    /**
     * @see NewFilePickerDialog#pickerType Picker type - getting files
     */
    public static final int PICKER_TYPE_FILE = 1;

    /**
     * @see NewFilePickerDialog#pickerType Picker type - picking project
     */
    public static final int PICKER_TYPE_PROJECT = 2;

    /**
     * @see NewFilePickerDialog#pickerType Picker type - chooses folder to store files
     */
    public static final int PICKER_TYPE_SAVE_TO_FOLDER = 4;

    /**
     * @see NewFilePickerDialog#pickerType Picker type - chooses folder to get files from
     */
    public static final int PICKER_TYPE_GET_FROM_FOLDER = 8;

    private NewOnFilePickedListener listener;
    /**
     * Directory currently listed; the parent row and the positive button act on it.
     */
    private File currentDir;
    private String[] filterExtensions;
    private int pickerType;
    private boolean cancelOnTouchOutside = true;

    private static final String TAG = NewFilePickerDialog.class.getSimpleName();

    /**
     * The context must be an AppCompatActivity because of this cast; when permission is missing, a
     * request is sent and the dialog is dismissed, with listener left null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (isStoragePermissionGranted()) {
            Fragment filePickerDialog = ((AppCompatActivity) context).getSupportFragmentManager()
                    .findFragmentByTag(FILE_PICKER_DIALOG_FRAGMENT);
            if (filePickerDialog instanceof NewOnFilePickedListener) {
                listener = (NewOnFilePickedListener) filePickerDialog;
            } else {
                try {
                    listener = (NewOnFilePickedListener) context;
                } catch (ClassCastException e) {
                    throw new IllegalStateException(TAG + " must be attached to "
                            + NewOnFilePickedListener.class.getSimpleName()
                            + " or have another fragment attached implementing this interface");
                }
            }
        } else {
            dismiss();
        }
    }

    /**
     * Below API 23 the permissions are granted at install time, so this returns true. From API 23
     * both read and write storage are needed; otherwise this requests them with
     * PICKER_REQUEST_STORAGE_PERMISSION and returns false.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED &&
                    getActivity().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG, "Permission is granted");
                return true;
            } else {

                Log.v(TAG, "Permission is revoked");
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, PICKER_REQUEST_STORAGE_PERMISSION);
                return false;
            }
        } else {
            Log.v(TAG, "Permission is granted");
            return true;
        }
    }

    @Override
    public void onDetach() {
        listener = null;
        super.onDetach();
    }

    /**
     * At the root the parent row is hidden because there is nothing above it. The path is saved
     * before listing, so even an unreadable directory is remembered. listFiles returns null for a
     * directory that cannot be read; only the root falls back to START_PATH, which is not the
     * root, so this recursion runs at most once.
     */
    private void showDirectory(File dir) {
        if (ROOT_DIR.equals(dir.getAbsolutePath())) {
            parentContainer.setVisibility(View.GONE);
        } else {
            parentContainer.setVisibility(View.VISIBLE);
            parentFolder.setText(dir.getName());
        }
        saveCurrentLocation(dir.getAbsolutePath());
        this.currentDir = dir;
        adapter.clear();
        if (dir.listFiles() != null) {
            adapter.addAll(dir.listFiles());
        } else if (ROOT_DIR.equals(dir.getAbsolutePath())) {
            dir = new File(NewFilePickerDialog.START_PATH);
            showDirectory(dir);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.choose_file_label);

        View contentView = inflater.inflate(R.layout.dialog_new_file_picker, null);

        builder.setView(contentView);
        builder.setNeutralButton(R.string.close, this);

        // Saved state takes precedence over the arguments. With neither, the type is
        // PICKER_TYPE_FILE, the filters are null and cancelOnTouchOutside keeps its default of
        // true.
        Bundle savedBundle = savedInstanceState != null ? savedInstanceState : getArguments();
        if (savedBundle != null) {
            filterExtensions = savedBundle.getStringArray(FILTER_EXTENSION);
            pickerType = savedBundle.getInt(PICKER_TYPE, PICKER_TYPE_FILE);
            cancelOnTouchOutside = savedBundle.getBoolean(CANCEL_ON_TOUCH_OUTSIDE, true);
        } else {
            pickerType = PICKER_TYPE_FILE;
        }

        // Only PICKER_TYPE_SAVE_TO_FOLDER hides files, so that picker lists directories alone.
        adapter = new NewFilePickerAdapter(getActivity(), filterExtensions,
                !(pickerType == PICKER_TYPE_SAVE_TO_FOLDER));

        // PICKER_TYPE_FILE keeps the default title and has only the Close button, so a file can be
        // picked only by tapping it.
        if (pickerType == PICKER_TYPE_PROJECT) {
            builder.setTitle(R.string.choose_project_label);
        } else if (pickerType == PICKER_TYPE_SAVE_TO_FOLDER) {
            builder.setTitle(R.string.choose_folder_label);
            builder.setPositiveButton(R.string.pick_this_folder, this);
        } else if (pickerType == PICKER_TYPE_GET_FROM_FOLDER) {
            builder.setTitle(R.string.choose_file_label);
            builder.setPositiveButton(R.string.choose_folder_label, this);
        }

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
        // These views and the adapter must exist before prepareInitialView, because showDirectory
        // uses all of them.
        parentFolder = contentView.findViewById(R.id.parent_folder);
        parentContainer = contentView.findViewById(R.id.parent_folder_container);
        parentContainer.setOnClickListener(this);

        ListView list = contentView.findViewById(R.id.files);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);

        prepareInitialView();

        return dialog;
    }

    /**
     * currentDir is not saved here; after recreation prepareInitialView restores it from
     * SharedPreferences.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (filterExtensions != null) {
            outState.putStringArray(FILTER_EXTENSION, filterExtensions);
        }
        outState.putInt(PICKER_TYPE, pickerType);
        outState.putBoolean(CANCEL_ON_TOUCH_OUTSIDE, cancelOnTouchOutside);
        super.onSaveInstanceState(outState);
    }

    private void saveCurrentLocation(String absolutePath) {
        SharedPreferences prefs = getActivity().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        prefs.edit().putString(LAST_DIR_KEY, absolutePath).apply();
    }

    /**
     * Falls back to START_PATH when no directory is stored or the stored path no longer exists.
     */
    private void prepareInitialView() {
        SharedPreferences prefs = getActivity().getSharedPreferences(PKG_NAME, Context.MODE_PRIVATE);
        String lastDirectory = prefs.getString(LAST_DIR_KEY, null);
        File initialDir;
        if (lastDirectory == null) {
            initialDir = new File(START_PATH);
        } else {
            initialDir = new File(lastDirectory);
            if (!initialDir.exists()) {
                initialDir = new File(START_PATH);
            }
        }
        showDirectory(initialDir);
    }

    /**
     * Tapping a directory opens it; tapping a file reports it to the listener and closes the
     * dialog.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        File itemFile = adapter.getItem(position);
        if (itemFile.isDirectory()) {
            showDirectory(itemFile);
        } else {
            listener.onFilePicked(itemFile);
            dismiss();
        }
    }

    @Override
    public void onClick(View b) {
        if (b.getId() == R.id.parent_folder_container) {
            // getParentFile is not called at the root, where it would return null.
            if (!ROOT_DIR.equals(currentDir.getAbsolutePath())) {
                showDirectory(currentDir.getParentFile());
            }
        }
    }

    /**
     * Neutral (Close) reports a cancel; positive reports the current directory, but only for the
     * two folder picker types.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (DialogInterface.BUTTON_NEUTRAL == which) {
            listener.onFilePickerCancel();
        } else if (DialogInterface.BUTTON_POSITIVE == which) {
            if (pickerType == PICKER_TYPE_SAVE_TO_FOLDER) {
                listener.onFilePicked(currentDir);
            } else if (pickerType == PICKER_TYPE_GET_FROM_FOLDER) {
                listener.onFilePicked(currentDir);
            }
        }
    }

    public interface NewOnFilePickedListener {

        void onFilePicked(File pickedFile);

        void onFilePickerCancel();

    }

    /**
     * Request code sent with the storage permission request in isStoragePermissionGranted.
     */
    public static final int PICKER_REQUEST_STORAGE_PERMISSION = 12349;
}
