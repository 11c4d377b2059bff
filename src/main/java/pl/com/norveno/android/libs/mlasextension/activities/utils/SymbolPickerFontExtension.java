/*
 * Lists the style resources whose names end in .ttf and passes those names to a new
 * FontGlyphPickerFragment.
 */
package pl.com.norveno.android.libs.mlasextension.activities.utils;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import java.sql.SQLException;
import java.util.ArrayList;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.models.StyleResource;
import pl.com.norveno.android.libs.mlas.activities.SymbolPickerActivity;
import pl.com.norveno.android.libs.mlasextension.fragments.FontGlyphPickerFragment;

/**
 * Adds the glyphs of the project's symbol fonts to the symbol picker.
 */
public class SymbolPickerFontExtension implements SymbolPickerActivity.SymbolPickerExtension {
    private static final String FONT_FILE_EXTENSION = ".ttf";

    @Override
    public Fragment createPickerFragment(MetaDatabaseHelper helper) {
        ArrayList<String> fonts = new ArrayList<>();
        try {
            for (StyleResource resource : helper.getDaoFor(StyleResource.class).queryForAll()) {
                // Matching ignores case, so "Symbols.TTF" is found, but the name is added as
                // stored.
                if (resource.getName().toLowerCase().endsWith(FONT_FILE_EXTENSION)) {
                    fonts.add(resource.getName());
                }
            }
        } catch (SQLException e) {
            // A database error is only printed, and the fragment still gets the names read before
            // it, which may be none.
            e.printStackTrace();
        }
        // The list travels in the arguments bundle so the fragment finds it again after it is
        // recreated.
        Bundle args = new Bundle();
        args.putStringArrayList(FontGlyphPickerFragment.FONT_LIST_PARAM, fonts);
        FontGlyphPickerFragment fragment = new FontGlyphPickerFragment();
        fragment.setArguments(args);
        return fragment;
    }
}
