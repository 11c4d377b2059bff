/*
 * Builds a StartUpdateActivityCommand from a varargs Context list, which may be empty.
 */
package pl.com.norveno.android.libs.mlas.activities.commands;

import android.content.Context;

public interface StartUpdateActivityCommandFactory {
    StartUpdateActivityCommand createCommand(Context... context);
}
