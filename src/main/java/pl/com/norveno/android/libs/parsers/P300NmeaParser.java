package pl.com.norveno.android.libs.parsers;

/**
 * The NMEA of the P300 receiver: the standard sentences it sends.
 */
public class P300NmeaParser extends NmeaParser {

    public P300NmeaParser(int timeoutMs) {
        super(timeoutMs);
    }
}
