/*
 * Wraps showing the data dialog as a Command bound to one activity. Which dialog class appears is
 * decided by the DataDialogFactory singleton when the command runs, not here. FACTORY supplies
 * this command to code that uses a ShowDataManagementDialogCommandFactory.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.support.v4.app.FragmentActivity;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;
import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;

/**
 * Shows the data management dialog that the app registered.
 */
public class ShowExtendedDataManagementDialogCommand implements Command {
    public static final ShowDataManagementDialogCommandFactory FACTORY = new ShowDataManagementDialogCommandFactory() {
        @Override
        public Command createCommand(FragmentActivity activity) {
            return new ShowExtendedDataManagementDialogCommand(activity);
        }
    };

    private final FragmentActivity activity;

    public ShowExtendedDataManagementDialogCommand(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void executeCommand() {
        // Whatever dialog the factory returns is shown under DataDialog.TAG.
        DataDialogFactory.getInstance().createDataDialog().show(activity.getSupportFragmentManager(), DataDialog.TAG);
    }
}
