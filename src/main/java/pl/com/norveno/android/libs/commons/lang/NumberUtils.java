package pl.com.norveno.android.libs.commons.lang;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding of measured values for display and storage.
 */
public final class NumberUtils {

    private NumberUtils() {
    }

    /**
     * Rounds half up: 1.23456 to 4 places gives 1.2346.
     */
    public static Float roundToDecimalPlaces(Float value, int places) {
        return new BigDecimal(Float.toString(value)).setScale(places, RoundingMode.HALF_UP).floatValue();
    }

    public static double roundToDecimalPlaces(Double value, int places) {
        return new BigDecimal(Double.toString(value)).setScale(places, RoundingMode.HALF_UP).doubleValue();
    }
}
