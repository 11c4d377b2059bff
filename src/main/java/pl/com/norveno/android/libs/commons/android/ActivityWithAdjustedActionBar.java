package pl.com.norveno.android.libs.commons.android;

import android.content.Context;
import android.support.v7.app.AppCompatActivity;

import pl.com.norveno.android.libs.commons.language.LocaleManager;

/**
 * Base of the app's screens: an AppCompat activity whose content sits below the action bar, in
 * the language chosen in the app.
 */
public class ActivityWithAdjustedActionBar extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(LocaleManager.updateResources(base));
    }
}
