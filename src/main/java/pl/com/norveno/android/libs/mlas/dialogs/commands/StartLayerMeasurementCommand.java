package pl.com.norveno.android.libs.mlas.dialogs.commands;

import android.content.Intent;

import pl.com.norveno.android.libs.commons.commands.Command;
import pl.com.norveno.android.mapview.MapComponent;

/**
 * Starts a survey on the map: the map view answers "mapView:startLayerMeasurement" with the
 * choice of the survey layer.
 */
public class StartLayerMeasurementCommand implements Command {
    public static final String ACTION_START_LAYER_MEASUREMENT = "mapView:startLayerMeasurement";
    protected final MapComponent mapComponent;

    public StartLayerMeasurementCommand(MapComponent mapComponent) {
        this.mapComponent = mapComponent;
    }

    @Override
    public void executeCommand() {
        mapComponent.getLocalBroadcastManager().sendBroadcast(new Intent(ACTION_START_LAYER_MEASUREMENT));
    }
}
