/*
 * Starting the reader registers this object for GPS provider locations and a GnssStatus callback.
 * The callbacks store the latest Location, satellite count and status in volatile fields, which
 * getState and getLastGpsPacketData read from any thread. setAppContext has to come before
 * startReading, and stopReading unregisters both listeners.
 */
package pl.com.norveno.android.libs.gps.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import pl.com.norveno.android.gps.GpsQualityProperties;
import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.rtk.GpsReadingStatus;

/**
 * The device's own GPS through Android's location services.
 */
public class InternalGpsReader implements GpsReaderAdapter, LocationListener {
    /**
     * Null until setAppContext runs, and startReading needs it.
     */
    private Context context;
    private LocationManager locationManager;
    private volatile Location lastLocation;
    private volatile int usedSatellites;
    private volatile GnssStatus lastStatus;
    private boolean reading;

    /**
     * Counts only the satellites used in the fix, not every satellite seen; for example, 12
     * visible with 7 in the fix stores 7.
     */
    private final GnssStatus.Callback statusCallback = new GnssStatus.Callback() {
        @Override
        public void onSatelliteStatusChanged(GnssStatus status) {
            int used = 0;
            for (int i = 0; i < status.getSatelliteCount(); i++) {
                if (status.usedInFix(i)) {
                    used++;
                }
            }
            usedSatellites = used;
            lastStatus = status;
        }
    };

    @Override
    public void setAppContext(Context context) {
        this.context = context.getApplicationContext();
    }

    @SuppressLint("MissingPermission")
    @Override
    public void startReading() {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // the position interval of the GPS quality settings, in seconds
        long interval = context.getSharedPreferences(GpsQualityProperties.PREFS_NAME, Context.MODE_PRIVATE).getInt("gpsInterval", 1) * 1000L;
        // A minimum distance of 0 means updates come by time only, delivered on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval, 0, this, Looper.getMainLooper());
        locationManager.registerGnssStatusCallback(statusCallback, null);
        reading = true;
    }

    @Override
    public void stopReading() {
        // Guards against stopReading being called before startReading ever created the manager.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager.unregisterGnssStatusCallback(statusCallback);
        }
        reading = false;
    }

    @Override
    public GpsReadingStatus isReading() {
        return reading ? GpsReadingStatus.READING : GpsReadingStatus.NOT_READING;
    }

    @Override
    public GpsComponentState getState() {
        if (!reading) {
            // Not reading always reports NOT_SEARCHING. While reading, the state is SEARCHING
            // until the first location arrives, then GPS.
            return GpsComponentState.STATE_NOT_SEARCHING;
        }
        return lastLocation == null ? GpsComponentState.STATE_SEARCHING : GpsComponentState.STATE_GPS;
    }

    @Override
    public GpsPacketData getLastGpsPacketData() {
        // Reads the volatile field once, so every value below comes from the same Location.
        Location location = lastLocation;
        if (location == null) {
            return GpsPacketData.EMPTY_PACKET;
        }
        // Fix quality 1 means a plain GPS fix, as in GGA. Location gives no HDOP or PDOP, so those
        // are NaN; horizontal and vertical accuracy fill hrms and vrms, and -1 means there are no
        // corrections.
        return new GpsPacketData(location.getLatitude(), location.getLongitude(), location.getAltitude(), 1, usedSatellites,
                Double.NaN, Double.NaN, location.hasAccuracy() ? location.getAccuracy() : Double.NaN,
                location.hasVerticalAccuracy() ? location.getVerticalAccuracyMeters() : Double.NaN, -1, location.getTime());
    }

    @Override
    public boolean isConfigured() {
        // The internal receiver needs no settings.
        return true;
    }

    /**
     * The satellites last seen, or null.
     */
    public GnssStatus getLastStatus() {
        return lastStatus;
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
