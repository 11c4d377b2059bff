/*
 * Image button that toggles FireSyncService: a click stops the service when it runs and otherwise
 * starts it, provided the GPS provider is enabled. Its look is derived, not stored: selection,
 * visibility and the content description are recomputed from whether the service runs and whether
 * FireSettingsPersister enables the fire shortcut. updateState runs once in the constructor, and
 * the class does not call it again after a start or stop, so the owner must call it to refresh. A
 * long press shows the current description as a toast.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import pl.com.taxusit.android.libs.fireprotectionsupport.service.FireSyncService;
import pl.com.taxusit.android.libs.fireprotectionsupport.settings.FireSettingsPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mlasextension.R;

public class FirelogShortcutView extends ImageButton implements View.OnClickListener, View.OnLongClickListener {
    public FirelogShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);

        updateState();
    }

    public void updateState() {
        // Selected only when the shortcut is enabled and the service runs, so a hidden button is
        // never selected.
        setSelected(amIVisible() && isFirelogWorking());
        updateVisibility();
        updateHint();
    }

    private void updateHint() {
        setContentDescription(getContext().getString(isFirelogWorking() ? R.string.firelog_is_working_hint : R.string.firelog_is_not_working_hiny));
    }

    private void updateVisibility() {
        // GONE rather than INVISIBLE, so a disabled shortcut takes no room in the layout.
        setVisibility(amIVisible() ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (isFirelogWorking()) {
            stopFirelog();
        } else {
            startFirelog();
        }
    }

    private void startFirelog() {
        final LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // With GPS off the service is not started; the dialog only offers the location settings,
        // and the user must click again afterwards.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            // From Android 8.0 a service started from the background must go through
            // startForegroundService, and the service then has to call startForeground within the
            // system's time limit.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
                getContext().startService(new Intent(getContext(), FireSyncService.class));
            }else{
                getContext().startForegroundService(new Intent(getContext(), FireSyncService.class));
            }

            // The string resource id doubles as the notification id, so this cancels whatever
            // notification was posted under that same integer.
            int notificationId = R.string.fire_notification_new_fire_with_address;

            NotificationManager notificationManager = (NotificationManager) getContext().getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(notificationId);
        }
    }

    private void buildAlertMessageNoGps() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.gps_is_disable);
        // Not cancelable, so the back key or an outside tap does not dismiss it; only yes (open
        // settings) or no closes it.
        builder.setMessage(R.string.gps_turn_on)
                .setCancelable(false)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(@SuppressWarnings("unused") final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        getContext().startActivity(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final AlertDialog alert = builder.create();
        alert.show();
    }

    private void stopFirelog() {
        // Stopping goes through a broadcast to the receiver nested in FireSyncService, sent by a
        // PendingIntent with request code 0; if that PendingIntent is cancelled, a toast is shown
        // instead.
        Intent intent = new Intent(getContext(), FireSyncService.SwitchOffFireTrackingBroadcastReceiver.class);
        intent.setAction("switchOffFireTrackBroadcast");
        PendingIntent pendingSwitchOff = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
        try {
            pendingSwitchOff.send();
        } catch (PendingIntent.CanceledException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.firelog_switch_off_old_version), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    private boolean isFirelogWorking() {
        return ServiceUtils.isServiceRunning(getContext(), FireSyncService.class);
    }

    private boolean amIVisible() {
        return FireSettingsPersister.isFireShortcutEnabled(getContext());
    }

    @Override
    public boolean onLongClick(View v) {
        Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }
}
