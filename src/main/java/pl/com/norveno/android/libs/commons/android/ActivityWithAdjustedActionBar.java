package pl.com.norveno.android.libs.commons.android;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's screens: an AppCompat activity whose content sits below the action bar.
 */
public class ActivityWithAdjustedActionBar extends AppCompatActivity {
}
