/*
 * Opens the user manual bundled in the app's assets in a WebView.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.os.Bundle;
import android.webkit.WebView;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Shows the user manual that ships with the app.
 */
public class TaxusBrowser extends ActivityWithAdjustedActionBar {
    public static final String MANUAL_URL = "file:///android_asset/manual/index.html";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_taxus_browser);
        setTitle(R.string.settings_item_user_manual);
        ((WebView) findViewById(R.id.taxus_browser_web_view)).loadUrl(MANUAL_URL);
    }
}
