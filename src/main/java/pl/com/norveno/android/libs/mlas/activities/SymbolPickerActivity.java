package pl.com.norveno.android.libs.mlas.activities;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;

/**
 * Picks a point symbol for a style. The app adds its own kinds of symbols through the registered
 * extension.
 */
public class SymbolPickerActivity extends ActivityWithAdjustedActionBar {
    private static SymbolPickerExtension symbolPickerExtension;

    public interface SymbolPickerExtension {
    }

    public static void setSymbolPickerExtension(SymbolPickerExtension extension) {
        symbolPickerExtension = extension;
    }

    public static SymbolPickerExtension getSymbolPickerExtension() {
        return symbolPickerExtension;
    }
}
