/*
 * Command that opens the library's update screen and fits the library's update-command type.
 * Callers get instances through the static FACTORY, which builds one from a context, and
 * executeCommand then starts the screen with that context.
 */
package pl.com.norveno.android.apps.tmap.activities.commands;

import android.content.Context;
import android.content.Intent;

import pl.com.norveno.android.libs.mlas.activities.UpdateActivity;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommand;
import pl.com.norveno.android.libs.mlas.activities.commands.StartUpdateActivityCommandFactory;

public class StartTmapUpdateActivityCommand extends StartUpdateActivityCommand{
	public static final StartUpdateActivityCommandFactory FACTORY = new T_map_FactoryUpdateActiviy();

	private static class T_map_FactoryUpdateActiviy implements StartUpdateActivityCommandFactory {
		@Override
		public StartUpdateActivityCommand createCommand(Context... context) {
			// Only the first context is used; an empty argument list throws
			// ArrayIndexOutOfBoundsException.
			return new StartTmapUpdateActivityCommand(context[0]);
		}
	}

	public StartTmapUpdateActivityCommand(Context context) {
		super(context);
	}

	@Override
	public void executeCommand() {
		Intent intent = new Intent(context, UpdateActivity.class);
		context.startActivity(intent);
	}
}
