/*
 * A command that opens the about screen from the context it was given.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

/**
 * Opens the about screen.
 */
public class StartAppAboutActivityCommand implements Command {
    /**
     * The context given to the constructor; the command keeps it for as long as the command lives.
     */
    protected final Context context;

    public StartAppAboutActivityCommand(Context context) {
        this.context = context;
    }

    @Override
    public void executeCommand() {
        // The intent names AppAboutActivity directly, so no other app can handle it.
        context.startActivity(new Intent(context, AppAboutActivity.class));
    }
}
