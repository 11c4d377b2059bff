/*
 * Builds a Command bound to the given MapComponent; the implementation decides what the command
 * does.
 */
package pl.com.norveno.android.libs.mlas.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.mapview.MapComponent;

public interface StartLayerMeasurementCommandFacotry {
    Command createCommand(MapComponent mapComponent);
}
