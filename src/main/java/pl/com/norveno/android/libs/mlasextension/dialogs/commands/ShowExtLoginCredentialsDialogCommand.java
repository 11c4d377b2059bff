/*
 * Wraps showing LoginCredentialsDialog as a Command bound to one activity. FACTORY lets code that
 * asks a ShowLoginCredentialsDialogCommandFactory for its command get this one.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.support.v4.app.FragmentActivity;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;
import pl.com.norveno.android.libs.mlasextension.dialogs.LoginCredentialsDialog;

/**
 * Shows the dialog of the sign-in data of the project sync server.
 */
public class ShowExtLoginCredentialsDialogCommand implements Command {
    public static final ShowLoginCredentialsDialogCommandFactory FACTORY = new ShowLoginCredentialsDialogCommandFactory() {
        @Override
        public Command createCommand(FragmentActivity activity) {
            return new ShowExtLoginCredentialsDialogCommand(activity);
        }
    };

    private final FragmentActivity activity;

    public ShowExtLoginCredentialsDialogCommand(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand() {
        // The TAG names the fragment in the activity's support fragment manager; each call adds a
        // new dialog.
        new LoginCredentialsDialog().show(activity.getSupportFragmentManager(), LoginCredentialsDialog.TAG);
    }
}
