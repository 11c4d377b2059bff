/*
 * Replaces the fire tracking service of the fire protection support library, which no registry serves: a foreground
 * service that follows the device's GPS position while fire tracking is on, and stops on the switch-off broadcast.
 * What the library sends to its fire protection server is not known here, so nothing is sent.
 */
package pl.com.taxusit.android.libs.fireprotectionsupport.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import pl.com.norveno.android.libs.mlasextension.R;

public class FireSyncService extends Service implements LocationListener {
    private static final String SWITCH_OFF_ACTION = "switchOffFireTrackBroadcast";
    private static final String UPDATE_SHORTCUT_ACTION = "mapView:updateFirelogShortcut";
    private static final String CHANNEL_ID = "firelog";
    private static final long INTERVAL_MS = 10000;

    /**
     * Stops fire tracking; the map's shortcut sends it.
     */
    public static class SwitchOffFireTrackingBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (SWITCH_OFF_ACTION.equals(intent.getAction())) {
                context.stopService(new Intent(context, FireSyncService.class));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager notifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifications.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.firelog_is_working_hint),
                NotificationManager.IMPORTANCE_LOW));
        startForeground(R.string.fire_notification_new_fire_with_address, new Notification.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(getString(R.string.firelog_is_working_hint))
                .build());
        try {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).requestLocationUpdates(LocationManager.GPS_PROVIDER, INTERVAL_MS, 0, this);
        } catch (SecurityException e) {
            stopSelf();
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(UPDATE_SHORTCUT_ACTION));
        return START_STICKY;
    }

    /**
     * The fixes keep the GPS on for the fire tracking; this replacement keeps none of them.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onDestroy() {
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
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
        return null;
    }
}
