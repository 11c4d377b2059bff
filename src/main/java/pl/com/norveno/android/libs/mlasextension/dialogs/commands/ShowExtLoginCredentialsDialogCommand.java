package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowLoginCredentialsDialogCommandFactory;

public class ShowExtLoginCredentialsDialogCommand {
    public static final ShowLoginCredentialsDialogCommandFactory FACTORY = new ShowLoginCredentialsDialogCommandFactory() {
    };
}
