/*
 * Shows an indeterminate ProgressDialog whose message comes from progressInfo. setProgressInfo
 * updates the field and any dialog already shown, and the text is saved in the instance state so a
 * recreated fragment shows it again.
 */
package pl.com.norveno.android.libs.commons.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A spinning progress dialog with a line of text, which may be set before or after it shows.
 */
public class ProgressInfoDialogFragment extends DialogFragment {
    public static final String TAG = ProgressInfoDialogFragment.class.getSimpleName();
    private static final String PROGRESS_INFO_KEY = "progressInfo";

    private String progressInfo;

    public void setProgressInfo(String progressInfo) {
        this.progressInfo = progressInfo;
        // Before onCreateDialog has run, getDialog is null, so only the field changes and the
        // message is applied when the dialog is built.
        if (getDialog() instanceof ProgressDialog) {
            ((ProgressDialog) getDialog()).setMessage(progressInfo);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // After recreation the saved text replaces the field; on first creation the value from
        // setProgressInfo is used.
        if (savedInstanceState != null) {
            progressInfo = savedInstanceState.getString(PROGRESS_INFO_KEY);
        }
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setMessage(progressInfo);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString(PROGRESS_INFO_KEY, progressInfo);
        super.onSaveInstanceState(outState);
    }
}
