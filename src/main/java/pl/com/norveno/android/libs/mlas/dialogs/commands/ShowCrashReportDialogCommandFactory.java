/*
 * Builds a Command bound to the given FragmentActivity; the implementation decides what the
 * command does.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.support.v4.app.FragmentActivity;

import pl.com.norveno.android.libs.commons.commands.Command;

public interface ShowCrashReportDialogCommandFactory {
    Command createCommand(FragmentActivity activity);
}
