package pl.com.norveno.android.libs.mlas.activities;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.ActionBar;

import pl.com.norveno.android.libs.mlas.R;

/**
 * Gives the tabs of an action bar the app's colour, so they read as part of the bar.
 */
final class ActionBarBackgroundAdjuster {

    private ActionBarBackgroundAdjuster() {
    }

    static void adjustActionBar(ActionBar actionBar, Resources resources) {
        ColorDrawable background = new ColorDrawable(resources.getColor(R.color.primary));
        actionBar.setBackgroundDrawable(background);
        actionBar.setStackedBackgroundDrawable(background);
    }
}
