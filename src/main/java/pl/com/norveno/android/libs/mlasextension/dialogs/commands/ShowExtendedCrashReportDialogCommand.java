/*
 * Wraps showing CrashReportDialog as a Command bound to one activity. FACTORY lets code that uses
 * a ShowCrashReportDialogCommandFactory obtain this command.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.support.v4.app.FragmentActivity;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.CrashReportDialog;

/**
 * Shows the report of the app's last crash, which the user may send.
 */
public class ShowExtendedCrashReportDialogCommand implements Command {
    public static final ShowCrashReportDialogCommandFactory FACTORY = new ShowCrashReportDialogCommandFactory() {
        @Override
        public Command createCommand(FragmentActivity activity) {
            return new ShowExtendedCrashReportDialogCommand(activity);
        }
    };

    private final FragmentActivity activity;

    public ShowExtendedCrashReportDialogCommand(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand() {
        // Shown in the activity's support fragment manager under the dialog's TAG, as a new
        // instance on every call.
        new CrashReportDialog().show(activity.getSupportFragmentManager(), CrashReportDialog.TAG);
    }
}
