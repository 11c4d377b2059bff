/*
 * Reads the stored report each time the dialog is created and builds one of two alert dialogs from
 * it.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;

import pl.com.norveno.android.libs.commons.util.CrashReporter;
import pl.com.norveno.android.libs.mlasextension.R;

/**
 * The report of the app's last crash; "send" hands it to an app that sends text, and the report
 * is then removed. With no report it says so.
 */
public class CrashReportDialog extends AppCompatDialogFragment {
    public static final String TAG = CrashReportDialog.class.getSimpleName();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The report is read before building, so the send button sends exactly the text shown.
        final String report = CrashReporter.readReport(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle(R.string.crash_report_title);
        // With no report there is only a close button and nothing to send.
        if (report == null) {
            return builder.setMessage(R.string.crash_report_none).setNeutralButton(R.string.close, null).create();
        }
        return builder.setMessage(report)
                .setPositiveButton(R.string.crash_report_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Builds a plain-text send intent with the title as its subject, and the
                        // chooser lets the user pick the app.
                        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain")
                                .putExtra(Intent.EXTRA_SUBJECT, getString(R.string.crash_report_title))
                                .putExtra(Intent.EXTRA_TEXT, report);
                        startActivity(Intent.createChooser(send, getString(R.string.crash_report_send)));
                        // The report is deleted as soon as the chooser is started, whether or not
                        // anything is sent; cancel keeps it for a later look.
                        CrashReporter.deleteReport(getActivity());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
