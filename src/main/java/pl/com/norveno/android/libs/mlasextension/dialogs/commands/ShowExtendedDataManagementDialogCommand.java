package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowDataManagementDialogCommandFactory;

public class ShowExtendedDataManagementDialogCommand {
    public static final ShowDataManagementDialogCommandFactory FACTORY = new ShowDataManagementDialogCommandFactory() {
    };
}
