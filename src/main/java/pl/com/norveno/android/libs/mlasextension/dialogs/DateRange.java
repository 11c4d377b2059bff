package pl.com.norveno.android.libs.mlasextension.dialogs;

/**
 * Which end of a date range a picked date sets.
 */
public enum DateRange {
    FROM,
    TO
}
