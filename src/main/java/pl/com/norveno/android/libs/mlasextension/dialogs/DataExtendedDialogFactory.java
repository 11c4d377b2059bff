package pl.com.norveno.android.libs.mlasextension.dialogs;

import pl.com.norveno.android.libs.mlas.dialogs.DataDialogFactory;

public class DataExtendedDialogFactory extends DataDialogFactory {
    public static final DataExtendedDialogFactory INSTANCE = new DataExtendedDialogFactory();
}
