package pl.com.norveno.android.gps;

/**
 * Moves GPS positions to the datum the user chose.
 */
public interface DatumShiftDelegate {
}
