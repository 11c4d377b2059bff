package pl.com.norveno.android.libs.commons.geo;

/**
 * Units an area is shown in, with their size in square metres.
 */
public enum AreaUnits {
    SQ_METER(1, "m²");

    public final double squareMetres;
    public final String symbol;

    AreaUnits(double squareMetres, String symbol) {
        this.squareMetres = squareMetres;
        this.symbol = symbol;
    }
}
