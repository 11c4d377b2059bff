package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import pl.com.norveno.android.libs.mlas.dialogs.commands.ShowCrashReportDialogCommandFactory;

public class ShowExtendedCrashReportDialogCommand {
    public static final ShowCrashReportDialogCommandFactory FACTORY = new ShowCrashReportDialogCommandFactory() {
    };
}
