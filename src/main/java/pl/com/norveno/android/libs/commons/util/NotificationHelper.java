/*
 * Each NotificationChannels constant maps to one Android channel, named after the constant, and
 * one notification id. Creating and deleting go through the same id, so the two calls pair up.
 */
package pl.com.norveno.android.libs.commons.util;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Shows and removes the one notification of a channel.
 */
public final class NotificationHelper {

    private NotificationHelper() {
    }

    public static Notification createNotification(Context context, NotificationChannels channel, int titleRes, int textRes, PendingIntent onTap, int iconRes) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; creating one again with the same id adds no
        // duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(channel.name(), context.getString(titleRes), NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, channel.name())
                .setContentTitle(context.getString(titleRes))
                .setContentText(context.getString(textRes))
                .setSmallIcon(iconRes)
                .setContentIntent(onTap)
                .setOngoing(true)
                .build();
        // The id is fixed per channel, so a later call for the same channel replaces the shown
        // notification instead of adding a second one.
        manager.notify(channel.getChannelID(), notification);
        return notification;
    }

    public static void deleteNotification(Context context, NotificationChannels channel) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(channel.getChannelID());
    }
}
