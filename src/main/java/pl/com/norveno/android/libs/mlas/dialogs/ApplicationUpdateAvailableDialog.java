/*
 * An alert fragment that reads an ApkVersion parcelable from its arguments under ApkVersion.TAG
 * and puts its version name into the message. The positive button opens the version's URL with an
 * ACTION_VIEW intent. The negative button only closes the dialog.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;

/**
 * Tells that a newer version (argument ApkVersion.TAG) is offered; "download" opens its apk
 * address.
 */
public class ApplicationUpdateAvailableDialog extends DialogFragment {
    public static final String TAG = ApplicationUpdateAvailableDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments must hold the ApkVersion under ApkVersion.TAG before the dialog is shown.
        // Without them, building the message cannot read a version name.
        final ApkVersion version = getArguments().getParcelable(ApkVersion.TAG);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.app_update_available_title)
                .setMessage(getString(R.string.app_update_available_message, version.getVersionName()))
                .setPositiveButton(R.string.app_update_download, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The URL is parsed as it comes and handed to whichever app handles
                        // ACTION_VIEW for it.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(version.getUrl())));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
