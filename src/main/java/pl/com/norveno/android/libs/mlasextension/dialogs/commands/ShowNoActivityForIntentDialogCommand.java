/*
 * Holds a fragment manager and the ExternalIntents to report, and when executed shows a
 * NoActivityForIntentDialog built from them under its TAG.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import android.support.v4.app.FragmentManager;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlasextension.dialogs.NoActivityForIntentDialog;

/**
 * Shows that no app handles what was asked.
 */
public class ShowNoActivityForIntentDialogCommand implements Command {
    private final FragmentManager fragmentManager;
    private final NoActivityForIntentDialog.ExternalIntents[] intents;

    public ShowNoActivityForIntentDialogCommand(FragmentManager fragmentManager, NoActivityForIntentDialog.ExternalIntents[] intents) {
        this.fragmentManager = fragmentManager;
        this.intents = intents;
    }

    @Override
    public void executeCommand() {
        // newInstance puts the array into the dialog's arguments, which its onCreateDialog reads.
        NoActivityForIntentDialog.newInstance(intents).show(fragmentManager, NoActivityForIntentDialog.TAG);
    }
}
