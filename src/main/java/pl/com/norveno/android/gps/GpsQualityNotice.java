package pl.com.norveno.android.gps;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Vibrator;
import android.widget.Toast;

import pl.com.norveno.android.libs.gps.data.GpsPacketData;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.activities.SettingsActivity;

/**
 * Tells the user when a GPS fix breaks a threshold of the GPS quality settings that is set: a
 * notice naming the threshold, with the sound and vibration that the settings' Notifications item
 * stores. It is told once each time the quality turns bad.
 */
class GpsQualityNotice {
    private static final int ALERT_MS = 300;

    private final Context context;
    private long lastFixTime;
    private boolean noticed;

    GpsQualityNotice(Context context) {
        this.context = context;
    }

    void check(GpsPacketData fix) {
        if (!fix.hasPosition() || fix.time == lastFixTime) {
            return;
        }
        lastFixTime = fix.time;
        SharedPreferences prefs = context.getSharedPreferences(GpsQualityProperties.PREFS_NAME, Context.MODE_PRIVATE);
        int broken = brokenThreshold(prefs, fix);
        if (broken != 0 && !noticed) {
            Toast.makeText(context, context.getString(R.string.gps_quality_notice, context.getString(broken)), Toast.LENGTH_LONG).show();
            if (prefs.getBoolean(SettingsActivity.ALERT_SOUND_KEY, false)) {
                new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME).startTone(ToneGenerator.TONE_PROP_BEEP, ALERT_MS);
            }
            if (prefs.getBoolean(SettingsActivity.ALERT_VIBRATION_KEY, false)) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(ALERT_MS);
            }
        }
        noticed = broken != 0;
    }

    /**
     * The label of the first threshold that the fix breaks, or 0; an unknown reading breaks none.
     */
    private static int brokenThreshold(SharedPreferences prefs, GpsPacketData fix) {
        int status = prefs.getInt("gpsStatusKey", GpsQualityProperties.NO_VALUE_INT);
        if (status != GpsQualityProperties.NO_VALUE_INT && rank(fix.fixQuality) < status) {
            return R.string.gps_notice_label_status;
        }
        int maxDgpsAge = prefs.getInt("maxDgpsAge", GpsQualityProperties.NO_VALUE_INT);
        if (maxDgpsAge != GpsQualityProperties.NO_VALUE_INT && fix.correctionAge > maxDgpsAge) {
            return R.string.gps_notice_label_dgps_age;
        }
        float maxPdop = prefs.getFloat("maxPdop", GpsQualityProperties.NO_VALUE_FLOAT);
        if (maxPdop != GpsQualityProperties.NO_VALUE_FLOAT && fix.pdop > maxPdop) {
            return R.string.gps_notice_label_pdop;
        }
        float maxHrms = prefs.getFloat("maxHrms", GpsQualityProperties.NO_VALUE_FLOAT);
        if (maxHrms != GpsQualityProperties.NO_VALUE_FLOAT && fix.hrms > maxHrms) {
            return R.string.gps_notice_label_hrms;
        }
        int minSatellites = prefs.getInt("minSatelliteCount", GpsQualityProperties.NO_VALUE_INT);
        if (minSatellites != GpsQualityProperties.NO_VALUE_INT && fix.satellites < minSatellites) {
            return R.string.gps_notice_label_satellites;
        }
        return 0;
    }

    /**
     * The fix's kind in the order of the screen's "alert below fix" values: 1 DGPS, 2 RTK float, 3
     * RTK fix (NMEA GGA qualities 2, 5 and 4).
     */
    private static int rank(int fixQuality) {
        switch (fixQuality) {
            case 2:
                return 1;
            case 5:
                return 2;
            case 4:
                return 3;
            default:
                return 0;
        }
    }
}
