/*
 * Adds only a FACTORY to StartLayerMeasurementCommand. The factory's createCommand builds this
 * subclass around the given MapComponent, and everything the command does when run comes from the
 * superclass.
 */
package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommand;
import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;
import pl.com.norveno.android.mapview.MapComponent;

public class StartExtLayerMeasurementCommand extends StartLayerMeasurementCommand {
    public static final StartLayerMeasurementCommandFacotry FACTORY = new StartLayerMeasurementCommandFacotry() {
        @Override
        public Command createCommand(MapComponent mapComponent) {
            return new StartExtLayerMeasurementCommand(mapComponent);
        }
    };

    public StartExtLayerMeasurementCommand(MapComponent mapComponent) {
        super(mapComponent);
    }
}
