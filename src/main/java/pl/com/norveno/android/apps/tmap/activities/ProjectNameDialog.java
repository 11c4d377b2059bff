/*
 * Asks for the name of a project being copied or imported and reports it to the host activity. The
 * host must implement ProjectNamePicked, whose onPickedProjectName receives the request code, the
 * source name and the chosen name when OK is pressed. The name field starts with the first free
 * name derived from the source. OK stays disabled while the field is empty or names an existing
 * project. Name, source and request code are kept in the instance state so the dialog survives
 * recreation.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.lang.StringUtils;
import pl.com.norveno.android.libs.mapdata.projects.ProjectHelper;

public class ProjectNameDialog extends AppCompatDialogFragment {

	/**
	 * The request code chooses how the default name is built and how typed names are checked:
	 * import treats the source as a file path, copy uses it as a project name.
	 */
	static final int PICK_NAME_COPY_PROJECT = 1;
	static final int PICK_NAME_IMPORT_PROJECT = 2;
	public static final String TAG = "ProjectNameDialog";
	public static final String REQUEST_CODE = "requestCodeKey";
	public static final String SRC_NAME_VALUE_KEY = "srcNameValueKey";
	private static final String NAME_VALUE_KEY = "nameValueKey";
	private EditText projectName;
	private TextView nameWarning;
	/**
	 * Null until the dialog is shown, so the watcher and updateViewState, which use it, are
	 * attached only in onShow.
	 */
	private Button positiveButton;
	private ProjectNamePicked projectNameFeedback;
	private String srcProjectName;
	private int requestCode;
	private Toast currentToast;

	private InputFilter filter = new InputFilter(){
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
								   int dstart, int dend) {
			for (int i = start; i < end; i++) {
				if (!Character.isLetterOrDigit(source.charAt(i)) && source.charAt(i) != '_') {
					Toast toast = Toast.makeText(getActivity(), R.string.only_letters_and_digits, Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER, 0, 0);

					if(currentToast != null){
						currentToast.cancel();
					}
					currentToast = toast;

					toast.show();

					return "";
				}
			}

			return null;
		}
	};

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_project_name, null);
		projectName = dialogView.findViewById(R.id.dialog_project_name_textview);
		nameWarning = dialogView.findViewById(R.id.dialog_project_name_warning);
		//when binded to activity after rotation
		if (savedInstanceState != null && savedInstanceState.containsKey(NAME_VALUE_KEY)) {
			srcProjectName = savedInstanceState.getString(SRC_NAME_VALUE_KEY);
			projectName.setText(savedInstanceState.getString(NAME_VALUE_KEY));
            requestCode = savedInstanceState.getInt(REQUEST_CODE);
		} else { //first creation
			// First creation needs arguments; a missing REQUEST_CODE reads as 0, which is handled
			// like a copy.
			srcProjectName = getArguments().getString(SRC_NAME_VALUE_KEY);
			requestCode = getArguments().getInt(REQUEST_CODE);
			projectName.setText(getProjectName());
        }

		final AlertDialog alert = new AlertDialog.Builder(getActivity())
				.setTitle(R.string.project_name)
				.setView(dialogView)
				.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						projectNameFeedback.onPickedProjectName(requestCode, srcProjectName, projectName.getText().toString());
					}
				})
				.setNegativeButton(R.string.cancel, null)
				.create();

		// Installing the filter after the text is set means the prefilled or restored name is not
		// filtered, and updateViewState sets the initial button state.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				positiveButton = alert.getButton(AlertDialog.BUTTON_POSITIVE);
				projectName.addTextChangedListener(nameWatcher);
				projectName.setFilters(new InputFilter[] { filter });
				updateViewState(projectName.getText().toString());
			}
		});

		return alert;

	}

	private String getProjectName() {
        String projectName;
        // Import takes the source path through FileHelper.getFileWithoutExtension and getName,
        // normalizes that name, then asks ProjectHelper for the first free name using the
        // project_name_appendix string; copy asks with the source name directly.
        if (requestCode == PICK_NAME_IMPORT_PROJECT) {
            String importProject = ProjectHelper.normalizeProjectName(FileHelper
                    .getFileWithoutExtension(
                            new File(srcProjectName))
                    .getName());
            projectName = ProjectHelper.findFirstAvailableName(getString(R.string.project_name_appendix), importProject);
		} else
			projectName = ProjectHelper.findFirstAvailableName(getString(R.string.project_name_appendix), srcProjectName);
		return projectName;
	}

	public interface ProjectNamePicked {
        void onPickedProjectName(int requestCode, String srcPath, String pickedName);
    }

	@Override
	public void onAttach(Activity activity) {
		// The cast throws ClassCastException if the host activity does not implement
		// ProjectNamePicked.
		this.projectNameFeedback = (ProjectNamePicked) activity;
		super.onAttach(activity);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString(NAME_VALUE_KEY, projectName.getText().toString());
		outState.putString(SRC_NAME_VALUE_KEY, srcProjectName);
        outState.putInt(REQUEST_CODE, requestCode);
		super.onSaveInstanceState(outState);
	}

	private void setWarningVisibility(boolean isVisible) {
		// OK is enabled exactly when the duplicate warning is hidden.
		positiveButton.setEnabled(!isVisible);
		nameWarning.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	private TextWatcher nameWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			//ignored
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			//ignored
		}

		@Override
		public void afterTextChanged(Editable s) {
			updateViewState(s.toString());
		}
	};

	private void updateViewState(String editText) {
		// Empty text only disables OK and leaves the warning as it was. Import mode checks the
		// typed text after getFileWithoutExtension and getName; copy mode checks it as typed.
		if (StringUtils.isNullOrEmpty(editText)) {
			positiveButton.setEnabled(false);
		} else {
			if (requestCode == PICK_NAME_IMPORT_PROJECT) {
				setWarningVisibility(ProjectHelper.projectExists(
                        FileHelper.getFileWithoutExtension(
                                new File(editText)).getName()));
			} else
				setWarningVisibility(ProjectHelper.projectExists(editText));
        }

	}

}
