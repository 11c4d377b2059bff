/*
 * Makes a fresh DataExtendedDialog on each call with both visibility flags set to true in its
 * arguments; INSTANCE is one shared factory.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs;

import android.os.Bundle;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialog;
import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;

/**
 * The data management dialog with the measurement import and the SILP options shown.
 */
public class DataExtendedDialogFactory extends DataDialogFactory {
    public static final DataExtendedDialogFactory INSTANCE = new DataExtendedDialogFactory();

    @Override
    public DataDialog createDataDialog() {
        Bundle args = new Bundle();
        // Passing the flags as arguments lets the dialog read them again after it is recreated.
        args.putBoolean(DataExtendedDialog.DATA_IMPORT_VISIBILITY_KEY, true);
        args.putBoolean(DataExtendedDialog.DATA_SILP_IMPORT_VISIBILITY_KEY, true);
        DataExtendedDialog dialog = new DataExtendedDialog();
        dialog.setArguments(args);
        return dialog;
    }
}
