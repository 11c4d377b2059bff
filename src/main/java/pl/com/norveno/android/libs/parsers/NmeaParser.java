package pl.com.norveno.android.libs.parsers;

import pl.com.norveno.android.libs.gps.commons.NmeaHelper;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;

/**
 * Keeps the last position (GGA), dilution of precision (GSA) and error estimate (GST) read from
 * NMEA sentences; a position older than the timeout no longer counts.
 */
public class NmeaParser {
    private final long timeoutMs;
    private GGA lastGga;
    private long lastGgaTime;
    private double pdop = Double.NaN;
    private double hrms = Double.NaN;
    private double vrms = Double.NaN;

    public NmeaParser(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }

    public synchronized void reset() {
        lastGga = null;
        pdop = Double.NaN;
        hrms = Double.NaN;
        vrms = Double.NaN;
    }

    /**
     * Reads one sentence; returns it as a GGA when it is one. Sentences with a wrong checksum or
     * of other kinds are skipped.
     */
    public synchronized GGA parse(String sentence) {
        if (!NmeaHelper.isChecksumValid(sentence)) {
            return null;
        }
        int star = sentence.indexOf('*');
        String[] fields = sentence.substring(1, star < 0 ? sentence.length() : star).split(",", -1);
        String type = fields[0];
        try {
            if (type.endsWith("GGA")) {
                GGA gga = GGA.parse(fields);
                if (gga != null) {
                    lastGga = gga;
                    lastGgaTime = System.currentTimeMillis();
                }
                return gga;
            } else if (type.endsWith("GSA") && fields.length > 15) {
                pdop = fields[15].isEmpty() ? Double.NaN : Double.parseDouble(fields[15]);
            } else if (type.endsWith("GST") && fields.length > 8) {
                double latError = Double.parseDouble(fields[6]);
                double lonError = Double.parseDouble(fields[7]);
                hrms = Math.sqrt(latError * latError + lonError * lonError);
                vrms = Double.parseDouble(fields[8]);
            }
        } catch (NumberFormatException e) {
            return null;
        }
        return null;
    }

    public synchronized GpsPacketData getPacketData() {
        if (lastGga == null || System.currentTimeMillis() - lastGgaTime > timeoutMs) {
            return GpsPacketData.EMPTY_PACKET;
        }
        return new GpsPacketData(NmeaHelper.coordNmeaToDouble(lastGga.getLat()), NmeaHelper.coordNmeaToDouble(lastGga.getLon()),
                lastGga.alt, lastGga.quality, lastGga.satellites, lastGga.hdop, pdop, hrms, vrms, lastGga.age, lastGgaTime);
    }
}
