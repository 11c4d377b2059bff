package pl.com.norveno.android.mapview.components;

/**
 * Holds the implementation the app registered at start.
 */
public abstract class GotoObjectMapComponentFactory {
    private static GotoObjectMapComponentFactory instance;

    public static void registerInstance(GotoObjectMapComponentFactory factory) {
        instance = factory;
    }

    public static GotoObjectMapComponentFactory getInstance() {
        return instance;
    }
}
