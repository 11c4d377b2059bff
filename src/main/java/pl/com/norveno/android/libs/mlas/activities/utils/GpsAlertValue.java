package pl.com.norveno.android.libs.mlas.activities.utils;

/**
 * A threshold value with the text the list shows for it.
 */
public class GpsAlertValue<T> {
    private final T value;
    private final String displayValue;

    public GpsAlertValue(T value, String displayValue) {
        this.value = value;
        this.displayValue = displayValue;
    }

    public T getValue() {
        return value;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    @Override
    public String toString() {
        return displayValue;
    }
}
