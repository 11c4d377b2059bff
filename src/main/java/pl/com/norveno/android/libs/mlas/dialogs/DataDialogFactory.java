/*
 * A static holder for the DataDialogFactory the app registers. getInstance returns null until
 * registerInstance is called, and each later registration replaces the previous one.
 */
package pl.com.norveno.android.libs.mlas.dialogs;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class DataDialogFactory {
    private static DataDialogFactory instance;

    public static void registerInstance(DataDialogFactory factory) {
        instance = factory;
    }

    public static DataDialogFactory getInstance() {
        return instance;
    }

    public abstract DataDialog createDataDialog();
}
