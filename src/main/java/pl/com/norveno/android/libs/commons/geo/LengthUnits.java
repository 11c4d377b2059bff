package pl.com.norveno.android.libs.commons.geo;

/**
 * Units a length is shown in, with their size in metres.
 */
public enum LengthUnits {
    METER(1, "m");

    public final double metres;
    public final String symbol;

    LengthUnits(double metres, String symbol) {
        this.metres = metres;
        this.symbol = symbol;
    }
}
