package pl.com.norveno.android.libs.gps.commons;

import java.util.Locale;

public final class NmeaHelper {

    private NmeaHelper() {
    }

    /**
     * "5213.8000,N" gives 52.23; south and west are negative. An empty field gives NaN.
     */
    public static double coordNmeaToDouble(String nmea) {
        String[] parts = nmea.split(",");
        if (parts.length < 2 || parts[0].isEmpty()) {
            return Double.NaN;
        }
        double value = Double.parseDouble(parts[0]);
        int degrees = (int) (value / 100);
        double result = degrees + (value - degrees * 100) / 60.0;
        return "S".equals(parts[1]) || "W".equals(parts[1]) ? -result : result;
    }

    /**
     * The NMEA form of a coordinate: 52.23 as latitude gives "5213.8000,N".
     */
    public static String coordDoubleToNmea(double value, boolean latitude) {
        double abs = Math.abs(value);
        int degrees = (int) abs;
        String hemisphere = latitude ? (value < 0 ? "S" : "N") : (value < 0 ? "W" : "E");
        return String.format(Locale.ENGLISH, latitude ? "%02d%07.4f,%s" : "%03d%07.4f,%s", degrees, (abs - degrees) * 60, hemisphere);
    }

    /**
     * The sentence with its checksum: "$" + body + "*" + two hex digits.
     */
    public static String withChecksum(String body) {
        int checksum = 0;
        for (char c : body.toCharArray()) {
            checksum ^= c;
        }
        return String.format(Locale.ENGLISH, "$%s*%02X", body, checksum);
    }

    /**
     * False for a sentence whose checksum is wrong; a sentence without one passes.
     */
    public static boolean isChecksumValid(String sentence) {
        int star = sentence.indexOf('*');
        if (!sentence.startsWith("$") || star < 0) {
            return sentence.startsWith("$");
        }
        return withChecksum(sentence.substring(1, star)).equalsIgnoreCase(sentence);
    }
}
