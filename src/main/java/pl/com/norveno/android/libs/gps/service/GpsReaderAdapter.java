package pl.com.norveno.android.libs.gps.service;

import android.content.Context;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.rtk.GpsReadingStatus;

/**
 * A source of GPS positions the map reads from.
 */
public interface GpsReaderAdapter {
    void setAppContext(Context context);

    void startReading();

    void stopReading();

    GpsReadingStatus isReading();

    GpsComponentState getState();

    GpsPacketData getLastGpsPacketData();

    /**
     * Whether the settings the source needs are given.
     */
    boolean isConfigured();
}
