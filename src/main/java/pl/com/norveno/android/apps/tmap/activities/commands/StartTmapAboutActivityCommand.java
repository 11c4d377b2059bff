/*
 * Command that opens the app's own About screen and fits the library's about-command type. Callers
 * get instances through the static FACTORY, which builds one from a context, and then call
 * executeCommand to start the screen with that same context.
 */
package pl.com.norveno.android.apps.tmap.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.apps.tmap.activities.TMapAboutActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartAppAboutActivityCommandFactory;

public class StartTmapAboutActivityCommand extends StartAppAboutActivityCommand{
	public static final StartAppAboutActivityCommandFactory FACTORY = new T_map_FactoryAboutActiviy();

	private static class T_map_FactoryAboutActiviy implements StartAppAboutActivityCommandFactory {
		@Override
		public StartAppAboutActivityCommand createCommand(Context... context) {
			// Only the first context is used; an empty argument list throws
			// ArrayIndexOutOfBoundsException.
			return new StartTmapAboutActivityCommand(context[0]);
		}
	}

	public StartTmapAboutActivityCommand(Context context) {
		super(context);
	}

	@Override
	public void executeCommand() {
		// Uses the context field inherited from the superclass, which the constructor sets.
		Intent intent = new Intent(context, TMapAboutActivity.class);
		context.startActivity(intent);
	}
}
