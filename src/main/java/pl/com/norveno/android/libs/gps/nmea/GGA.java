package pl.com.norveno.android.libs.gps.nmea;

/**
 * An NMEA GGA sentence: time, position (NMEA ddmm.mmmm with hemisphere), fix quality, satellites,
 * HDOP, altitude and the age of the corrections.
 */
public class GGA {
    public final String time;
    private final String lat;
    private final String lon;
    public final int quality;
    public final int satellites;
    public final double hdop;
    public final double alt;
    public final double age;

    private GGA(String time, String lat, String lon, int quality, int satellites, double hdop, double alt, double age) {
        this.time = time;
        this.lat = lat;
        this.lon = lon;
        this.quality = quality;
        this.satellites = satellites;
        this.hdop = hdop;
        this.alt = alt;
        this.age = age;
    }

    /**
     * The latitude as "ddmm.mmmm,N".
     */
    public String getLat() {
        return lat;
    }

    /**
     * The longitude as "dddmm.mmmm,E".
     */
    public String getLon() {
        return lon;
    }

    /**
     * The sentence's fields without "$..GGA" and the checksum, or null when it is no GGA.
     */
    public static GGA parse(String[] fields) {
        if (fields.length < 14 || !fields[0].endsWith("GGA")) {
            return null;
        }
        return new GGA(fields[1], fields[2] + "," + fields[3], fields[4] + "," + fields[5], parseInt(fields[6]),
                parseInt(fields[7]), parseDouble(fields[8]), parseDouble(fields[9]),
                fields[13].isEmpty() ? -1 : parseDouble(fields[13]));
    }

    static int parseInt(String field) {
        return field.isEmpty() ? 0 : Integer.parseInt(field);
    }

    static double parseDouble(String field) {
        return field.isEmpty() ? Double.NaN : Double.parseDouble(field);
    }
}
