package pl.com.norveno.android.mapview.views;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import pl.com.norveno.android.libs.mlas.R;

/**
 * The dialog that the map shows while it loads on the way from the start screen: the app's name
 * over a spinning wheel.
 */
public class InitMapDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        dialog.setTitle(R.string.app_name);
        dialog.setMessage(getString(R.string.start_screen_progress_message));
        return dialog;
    }
}
