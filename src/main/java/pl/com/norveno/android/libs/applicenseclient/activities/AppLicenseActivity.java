package pl.com.norveno.android.libs.applicenseclient.activities;

import android.os.Bundle;
import android.widget.TextView;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;

/**
 * The licence screen: the registration status the licence client holds.
 */
public class AppLicenseActivity extends ActivityWithAdjustedActionBar {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_license);
        setTitle(R.string.app_license_title);
        TextView status = findViewById(R.id.app_license_status);
        status.setText(AppLicenseRegistrationModule.getInstance().getRegistrationStatus()
                == AppLicenseRegistrationModule.RegistrationStatus.REGISTERED
                ? R.string.app_license_registered : R.string.app_license_unregistered);
    }
}
