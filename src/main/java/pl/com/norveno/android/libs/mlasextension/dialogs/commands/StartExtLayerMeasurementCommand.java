package pl.com.norveno.android.libs.mlasextension.dialogs.commands;

import pl.com.norveno.android.libs.mlas.dialogs.commands.StartLayerMeasurementCommandFacotry;

public class StartExtLayerMeasurementCommand {
    public static final StartLayerMeasurementCommandFacotry FACTORY = new StartLayerMeasurementCommandFacotry() {
    };
}
