/*
 * A single shared registry of GPS sources, kept in the order they were registered, plus one flag
 * for the GPS info panel.
 */
package pl.com.norveno.android.libs.gps.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The GPS components the app registered, and whether the map shows the GPS info panel.
 */
public final class GpsComponentFactory {
    private static final GpsComponentFactory INSTANCE = new GpsComponentFactory();

    private final List<GpsComponent> components = new ArrayList<>();
    private boolean gpsInfoPanelAvailable;

    private GpsComponentFactory() {
    }

    public static GpsComponentFactory getInstance() {
        return INSTANCE;
    }

    public void setAvailabilityOfGpsInfoPanel(boolean available) {
        gpsInfoPanelAvailable = available;
    }

    public boolean isGpsInfoPanelAvailable() {
        return gpsInfoPanelAvailable;
    }

    public void registerGpsComponent(GpsComponent component) {
        // Nothing prevents duplicates, so registering a component twice lists it twice.
        components.add(component);
    }

    public List<GpsComponent> getGpsComponents() {
        // A read-only view of the list, so components registered later still show through it.
        return Collections.unmodifiableList(components);
    }
}
