package pl.com.norveno.android.libs.gps.data;

/**
 * One GPS position with its quality: WGS 84 degrees, height above the ellipsoid's geoid (metres),
 * the kind of fix, satellites used, dilutions of precision and errors (metres, NaN when unknown),
 * and the age of the corrections in seconds (-1 when there are none).
 */
public class GpsPacketData {
    public static final GpsPacketData EMPTY_PACKET = new GpsPacketData(Double.NaN, Double.NaN, Double.NaN, 0, 0,
            Double.NaN, Double.NaN, Double.NaN, Double.NaN, -1, 0);

    public final double latitude;
    public final double longitude;
    public final double altitude;
    /**
     * 0 none, 1 GPS, 2 DGPS, 4 RTK fix, 5 RTK float, as in NMEA GGA.
     */
    public final int fixQuality;
    public final int satellites;
    public final double hdop;
    public final double pdop;
    public final double hrms;
    public final double vrms;
    public final double correctionAge;
    public final long time;

    public GpsPacketData(double latitude, double longitude, double altitude, int fixQuality, int satellites,
                         double hdop, double pdop, double hrms, double vrms, double correctionAge, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.altitude = altitude;
        this.fixQuality = fixQuality;
        this.satellites = satellites;
        this.hdop = hdop;
        this.pdop = pdop;
        this.hrms = hrms;
        this.vrms = vrms;
        this.correctionAge = correctionAge;
        this.time = time;
    }

    public boolean hasPosition() {
        return fixQuality > 0 && !Double.isNaN(latitude);
    }
}
