/*
 * Extends the shared about screen: it sets the screen title and makes the license-registration
 * status view open the app-license screen through a command object. The base context is wrapped by
 * LocaleManager so that resources follow the app's chosen language.
 */
package pl.com.norveno.android.apps.tmap.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import pl.com.norveno.android.apps.tmap.R;
import pl.com.norveno.android.apps.tmap.activities.commands.StartAppLicenseActivityCommand;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.activities.AppAboutActivity;

public class TMapAboutActivity extends AppAboutActivity {

	private View showLicenseInfo = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.title_about_activity);

		// The view is looked up after super.onCreate, which must already have set a layout
		// containing it.
		showLicenseInfo = findViewById(R.id.app_about_app_license_registration_status);
		showLicenseInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
				showAppLicenseActivity();
            }
        });
	}

	private void showAppLicenseActivity() {
		StartAppLicenseActivityCommand startCommand = new StartAppLicenseActivityCommand(this);
		startCommand.executeCommand();
	}

	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}
}
