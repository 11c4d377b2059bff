/*
 * Static helpers that turn RTKLIB settings and solutions into the app's GPS terms. One builds
 * RTKLIB's bit mask of satellite systems from chosen names. One maps a solution status to a
 * component state. One copies the solution's fix kind and error estimates onto a position packet.
 * They share no state, so any of them may be called at any time.
 */
package pl.com.norveno.android.libs.rtk;

import java.util.Locale;
import java.util.Set;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.service.GpsComponentState;

public final class RtkHelper {
    /**
     * Each system takes its own bit, so a set of systems is the OR of its flags: GPS with GLONASS
     * gives 0x01 | 0x04 = 0x05.
     */
    public static final int SYS_GPS = 0x01;
    public static final int SYS_SBAS = 0x02;
    public static final int SYS_GLONASS = 0x04;
    public static final int SYS_GALILEO = 0x08;
    public static final int SYS_QZSS = 0x10;
    public static final int SYS_BEIDOU = 0x20;

    private RtkHelper() {
    }

    /**
     * RTKLIB's mask of the satellite systems chosen by name; GPS and GLONASS when none is chosen.
     */
    public static int getRtkSatelliteSystems(Set<String> systems) {
        // A null or empty set falls back to 0x05 rather than to an empty mask.
        if (systems == null || systems.isEmpty()) {
            return SYS_GPS | SYS_GLONASS;
        }
        int mask = 0;
        for (String system : systems) {
            // The English locale keeps upper-casing independent of the device's language, so
            // "galileo" still matches "GALILEO".
            switch (system.toUpperCase(Locale.ENGLISH)) {
                case "GPS": mask |= SYS_GPS; break;
                case "SBAS": mask |= SYS_SBAS; break;
                case "GLONASS": mask |= SYS_GLONASS; break;
                case "GALILEO": mask |= SYS_GALILEO; break;
                case "QZSS": mask |= SYS_QZSS; break;
                case "BEIDOU": mask |= SYS_BEIDOU; break;
                // Unknown names add no bit, so a set made only of unknown names yields 0, not the
                // GPS and GLONASS default.
                default: break;
            }
        }
        return mask;
    }

    public static GpsComponentState componentStateFromRtkState(RtkState state) {
        switch (state.status) {
            case FIX: return GpsComponentState.STATE_RTK_FIX;
            case FLOAT: return GpsComponentState.STATE_RTK_FLOAT;
            case DGPS: return GpsComponentState.STATE_DGPS;
            case SINGLE: return GpsComponentState.STATE_GPS;
            // NONE, the only status not listed, reports searching.
            default: return GpsComponentState.STATE_SEARCHING;
        }
    }

    /**
     * The position read, with the kind of fix and the error estimates of RTKLIB's solution.
     */
    public static GpsPacketData appendRtkDataToState(GpsPacketData data, RtkState state) {
        // Without a position or a solution, the same packet object comes back unchanged.
        if (!data.hasPosition() || state.status == RtkState.SolutionStatus.NONE) {
            return data;
        }
        int quality;
        switch (state.status) {
            case FIX: quality = 4; break;
            case FLOAT: quality = 5; break;
            case DGPS: quality = 2; break;
            // SINGLE falls through to quality 1.
            default: quality = 1; break;
        }
        // Position, satellites, hdop, pdop and time come from the packet; hrms, vrms and age come
        // from RTKLIB's state.
        return new GpsPacketData(data.latitude, data.longitude, data.altitude, quality, data.satellites, data.hdop,
                data.pdop, state.hrms, state.vrms, state.age, data.time);
    }
}
