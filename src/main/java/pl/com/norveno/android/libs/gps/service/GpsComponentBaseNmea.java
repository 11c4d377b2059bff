package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.gps.nmea.GGA;
import pl.com.norveno.android.libs.parsers.NmeaParser;

/**
 * A GPS source that reads NMEA: the sentences go through its parser, and each position (GGA) is
 * also handed to onGGA.
 */
public abstract class GpsComponentBaseNmea {
    private NmeaParser parser;

    protected void initNmeaParser(Context context, NmeaParser parser) {
        this.parser = parser;
    }

    protected void resetNmea() {
        if (parser != null) {
            parser.reset();
        }
    }

    protected void parseNmeaSentence(String sentence) {
        if (parser == null) {
            return;
        }
        GGA gga = parser.parse(sentence);
        if (gga != null) {
            onGGA(gga);
        }
    }

    protected GpsPacketData createPacketDataFromNmea(GpsComponentState state) {
        return parser == null ? GpsPacketData.EMPTY_PACKET : parser.getPacketData();
    }

    protected void onGGA(GGA gga) {
    }
}
