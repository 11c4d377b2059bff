/*
 * Wraps the launch of the app licence screen as a Command, so a caller can hold it and start that
 * screen later by calling executeCommand with the stored context.
 */
package pl.com.norveno.android.apps.tmap.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.applicenseclient.activities.AppLicenseActivity;
import pl.com.norveno.android.libs.commons.commands.Command;

public class StartAppLicenseActivityCommand implements Command {

	private final Context context;
	
	public StartAppLicenseActivityCommand(Context context) {
		this.context = context;
	}

	@Override
	public void executeCommand() {
		Intent intent = new Intent(context, AppLicenseActivity.class);
		context.startActivity(intent);
	}

}
