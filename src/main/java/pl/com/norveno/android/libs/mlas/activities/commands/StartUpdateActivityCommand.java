/*
 * A command that holds a Context and, when executed, starts UpdateActivity from that context.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.UpdateActivity;

/**
 * Opens the app update screen.
 */
public class StartUpdateActivityCommand implements Command {
    /**
     * Kept for the command's whole lifetime, because executeCommand uses it both to build the
     * Intent and to start it.
     */
    protected final Context context;

    public StartUpdateActivityCommand(Context context) {
        this.context = context;
    }

    @Override
    public void executeCommand() {
        // The explicit Intent names UpdateActivity directly, so no intent filter is involved in
        // finding the screen.
        context.startActivity(new Intent(context, UpdateActivity.class));
    }
}
