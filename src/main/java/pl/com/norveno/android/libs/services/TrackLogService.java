/*
 * Runs a foreground service that writes GPS fixes to a SQLite database in the current project's
 * folder. The first start command posts the notification, opens the database and stamps the
 * track's start time. It then asks for GPS updates at the configured interval. Each update becomes
 * one row tagged with that start time. onDestroy stops the updates, closes the database and, like
 * the start, tells the map's shortcut. The database field doubles as the marker that a track is
 * running.
 */
package pl.com.norveno.android.libs.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.properties.AppProperties;
import pl.com.norveno.android.libs.tracklog.R;

/**
 * Records the GPS track: while it runs, each location from the GPS provider, at the interval of
 * the track log settings, is written to the open project's track log database. A track is the
 * run from start to stop.
 */
public class TrackLogService extends Service implements LocationListener {
    /**
     * The file is opened afresh in whichever project is current at each start.
     */
    public static final String TRACKLOG_DB_NAME = "tracklog.db";
    public static final String SWITCH_OFF_ACTION = "switchOffTrackLogBroadcast";
    /**
     * Tells the map's shortcut that the track log started or stopped.
     */
    private static final String UPDATE_SHORTCUT_ACTION = "mapView:updateTracklogShortcut";
    private static final String CHANNEL_ID = "tracklog";
    private static final int NOTIFICATION_ID = 4711;

    private SQLiteDatabase database;
    private long trackStart;

    /**
     * Stops the track log; the map's shortcut sends it.
     */
    public static class SwitchOffTrackLogBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any other action reaching this receiver is ignored.
            if (SWITCH_OFF_ACTION.equals(intent.getAction())) {
                context.stopService(new Intent(context, TrackLogService.class));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Repeated start commands while a track runs skip setup, so trackStart stays the same and
        // updates are not registered twice.
        if (database == null) {
            NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // On API 26 and later, the channel must exist before the foreground notification built
            // for it is posted.
            notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.tracklog_is_working_hint), NotificationManager.IMPORTANCE_LOW));
            startForeground(NOTIFICATION_ID, new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_tracklog)
                    .setContentTitle(getString(R.string.tracklog_is_working_hint))
                    .build());

            database = SQLiteDatabase.openOrCreateDatabase(new File(AppProperties.getInstance().getCurrentProjectPath(), TRACKLOG_DB_NAME), null);
            // Altitude and accuracy may be NULL because a fix need not carry them.
            database.execSQL("CREATE TABLE IF NOT EXISTS track_points (id INTEGER PRIMARY KEY AUTOINCREMENT, track_start INTEGER NOT NULL, "
                    + "time INTEGER NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL, altitude REAL, accuracy REAL)");
            // Every row of this run gets this millisecond value, which separates it from earlier
            // tracks in the same table.
            trackStart = System.currentTimeMillis();
            try {
                ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        TrackLogSettingPersister.getInterval(this) * 1000L, 0, this);
            } catch (SecurityException e) {
                // Without location permission the service stops itself, and onDestroy closes the
                // database it just opened.
                stopSelf();
            }
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_SHORTCUT_ACTION));
        }
        // If the system recreates the service, its fields start empty, so a fresh track with a new
        // start time begins.
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        ContentValues point = new ContentValues();
        point.put("track_start", trackStart);
        point.put("time", location.getTime());
        point.put("latitude", location.getLatitude());
        point.put("longitude", location.getLongitude());
        point.put("altitude", location.hasAltitude() ? location.getAltitude() : null);
        // The cast makes the value a Double, so put(String, Double) is used and the column stores
        // a REAL or NULL.
        point.put("accuracy", location.hasAccuracy() ? (double) location.getAccuracy() : null);
        database.insert("track_points", null, point);
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        if (database != null) {
            database.close();
            database = null;
        }
        super.onDestroy();
        // Sent after stopping, so the shortcut sees the track log as off.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_SHORTCUT_ACTION));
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

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused; the service is only started and stopped.
        return null;
    }
}
