package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool.source.gps;

/**
 * The quality of the GPS fix a point was taken with, as NMEA GGA gives it; stored as its number.
 */
public enum GpsStatus {
    INVALID(0),
    GPS(1),
    DGPS(2),
    PPS(3),
    RTK_FIXED(4),
    RTK_FLOAT(5),
    ESTIMATED(6),
    MANUAL(7),
    SIMULATION(8);

    public final int fixQuality;

    GpsStatus(int fixQuality) {
        this.fixQuality = fixQuality;
    }

    /**
     * The status of a fix quality number, or null for another text.
     */
    public static GpsStatus findStatus(String fixQuality) {
        for (GpsStatus status : values()) {
            if (String.valueOf(status.fixQuality).equals(fixQuality.trim())) {
                return status;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return String.valueOf(fixQuality);
    }
}
