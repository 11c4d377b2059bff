package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.support.v4.app.FragmentActivity;

import pl.com.norveno.android.libs.commons.commands.Command;

/**
 * The key under which the app registers its command factory of this kind.
 */
public interface ShowDataManagementDialogCommandFactory {
    Command createCommand(FragmentActivity activity);
}
