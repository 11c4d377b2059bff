package pl.com.norveno.android.libs.mlas.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mapdata.db.TaxusOrmLiteActivity;

/**
 * Picks a point symbol for a style. The app adds its own kinds of symbols through the registered
 * extension; the pick is returned as the symbol's font and character code.
 */
public class SymbolPickerActivity extends TaxusOrmLiteActivity<MetaDatabaseHelper> {
    public static final String FONT_RESULT = "symbolFont";
    public static final String CHARACTER_CODE_RESULT = "symbolCharacterCode";
    /**
     * The width, in dp, that one symbol takes in a row.
     */
    private static final int SYMBOL_WIDTH_DP = 56;
    private static SymbolPickerExtension symbolPickerExtension;

    public interface SymbolPickerExtension {
        /**
         * The page that lists the extension's symbols.
         */
        Fragment createPickerFragment(MetaDatabaseHelper helper);
    }

    public static void setSymbolPickerExtension(SymbolPickerExtension extension) {
        symbolPickerExtension = extension;
    }

    /**
     * How many symbols fit side by side across the screen.
     */
    public static int getSymbolsPerRow(Context context) {
        android.content.res.Configuration configuration = context.getResources().getConfiguration();
        return Math.max(1, configuration.screenWidthDp / SYMBOL_WIDTH_DP);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null && symbolPickerExtension != null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, symbolPickerExtension.createPickerFragment(getHelper()))
                    .commit();
        }
    }

    public void onSymbolPicked(String font, int characterCode) {
        setResult(RESULT_OK, new Intent().putExtra(FONT_RESULT, font).putExtra(CHARACTER_CODE_RESULT, characterCode));
        finish();
    }
}
