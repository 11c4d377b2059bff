package pl.com.norveno.android.gps;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;

/**
 * Moves GPS positions to the datum the user chose.
 */
public interface DatumShiftDelegate {

    /**
     * The position moved from the datum chosen for the GPS to the project's datum; the position
     * itself when no datum is chosen.
     */
    GpsPacketData shift(GpsPacketData position);
}
