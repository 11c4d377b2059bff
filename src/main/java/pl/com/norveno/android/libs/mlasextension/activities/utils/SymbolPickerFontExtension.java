package pl.com.norveno.android.libs.mlasextension.activities.utils;

import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;

/**
 * Adds the glyphs of the project's symbol fonts to the symbol picker.
 */
public class SymbolPickerFontExtension implements SymbolPickerActivity.SymbolPickerExtension {
}
