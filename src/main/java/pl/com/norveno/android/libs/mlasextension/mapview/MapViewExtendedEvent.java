package pl.com.norveno.android.libs.mlasextension.mapview;

/**
 * What the app tells the map view over the event bus.
 */
public class MapViewExtendedEvent {

    public enum EventType {
        NO_SURVEY_LAYERS,
        SHOW_SURVEY_MNG_DIALOG,
        REMOVE_SURVEY_COORDS,
        RESTORE_SURVEY_SOURCE,
        STOP_SURVEY,
        RELOAD_MAP
    }

    private final EventType type;

    public MapViewExtendedEvent(EventType type) {
        this.type = type;
    }

    public EventType getType() {
        return type;
    }
}
