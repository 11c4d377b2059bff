/*
 * Hosts, in its container, a fragment whose class name arrives under FRAGMENT_CLASS_KEY in the
 * starting intent.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Shows the configuration fragment of a GPS component, named by class in FRAGMENT_CLASS_KEY.
 */
public class GpsConfigActivity extends ActivityWithAdjustedActionBar {
    public static final String FRAGMENT_CLASS_KEY = "gpsConfigFragmentClass";
    private static final String FRAGMENT_TAG = "gpsConfig";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gps_config);
        setTitle(R.string.gps_localization_title);
        // Adds the fragment only on first creation; after recreation the fragment manager restores
        // it, so adding again would stack a second copy.
        if (savedInstanceState == null) {
            // Fragment.instantiate builds the class by reflection, so it needs a public
            // no-argument constructor.
            Fragment fragment = Fragment.instantiate(this, getIntent().getStringExtra(FRAGMENT_CLASS_KEY));
            getSupportFragmentManager().beginTransaction().add(R.id.gps_config_container, fragment, FRAGMENT_TAG).commit();
        }
    }
}
