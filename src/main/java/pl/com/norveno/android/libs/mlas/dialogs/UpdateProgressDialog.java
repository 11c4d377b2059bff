/*
 * A DialogFragment that wraps an indeterminate ProgressDialog showing the "checking for update"
 * message; TAG names it in the fragment manager.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Shown while the update server is asked.
 */
public class UpdateProgressDialog extends DialogFragment {
    public static final String TAG = UpdateProgressDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        // Indeterminate, so it shows activity without any progress amount.
        dialog.setIndeterminate(true);
        dialog.setMessage(getString(R.string.update_checking));
        return dialog;
    }
}
