package pl.com.norveno.android.gps;

/**
 * The GPS side of the map.
 */
public final class GpsMapComponent {
    private static DatumShiftDelegate datumShiftDelegate;

    private GpsMapComponent() {
    }

    public static void registerDatumShiftDelegate(DatumShiftDelegate delegate) {
        datumShiftDelegate = delegate;
    }

    public static DatumShiftDelegate getDatumShiftDelegate() {
        return datumShiftDelegate;
    }
}
