/*
 * Fills the about screen: a version line built from the app name and the package's versionName,
 * and a status line chosen from the licence module's registration state, where any status other
 * than REGISTERED shows as unregistered.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.mlas.R;

/**
 * About screen: the app's name and version, and its licence registration status.
 */
public class AppAboutActivity extends ActivityWithAdjustedActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_about);
        // Stays empty when the package lookup fails, so the version line is still formatted, just
        // without a number.
        String version = "";
        try {
            // Flags 0 asks for basic package info only, which is enough for versionName.
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // the version line stays empty
        }
        ((TextView) findViewById(R.id.app_about_app_version)).setText(getString(R.string.app_about_version, getString(R.string.app_name), version));
        ((TextView) findViewById(R.id.app_about_app_license_registration_status)).setText(
                AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
                        == AppLicenseRegistrationModule.RegistrationStatus.REGISTERED
                        ? R.string.app_license_registered : R.string.app_license_unregistered);
    }
}
