/*
 * Image button that toggles TrackLogService, with state derived like the fire shortcut's:
 * selection, visibility and the hint come from whether the service runs and whether
 * TrackLogSettingPersister enables the shortcut. A click on a running service sends a stop
 * broadcast. Otherwise askForPermissionsIfNeeded decides first, and only when it reports nothing
 * to ask does startTracklog check GPS and start the service. Any permission prompt ends the click,
 * so the user must click again once access is granted, because requests go to the hosting Activity
 * and their results are not read here.
 */
package pl.com.norveno.android.libs.mlasextension.mapview.views;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.TrackLogSettingPersister;
import pl.com.norveno.android.libs.commons.android.ServiceUtils;
import pl.com.norveno.android.libs.mlasextension.R;
import pl.com.norveno.android.libs.services.TrackLogService;

public class TracklogShortcutView extends ImageButton implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Request code passed to requestPermissions; the Activity's permission callback receives it
     * back with the result.
     */
    private static final int PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 51424;

    public TracklogShortcutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);

        updateState();
    }

    public void updateState() {
        setSelected(amIVisible() && isTracklogWorking());
        updateVisibility();
        updateHint();
    }

    private void updateHint() {
        setContentDescription(getContext().getString(isTracklogWorking() ? R.string.tracklog_is_working_hint : R.string.tracklog_is_not_working_hiny));
    }

    private void updateVisibility() {
        setVisibility(amIVisible() ? VISIBLE : GONE);
    }

    @Override
    public void onClick(View v) {
        if (isTracklogWorking()) {
            stopTracklog();
        } else{
            // askForPermissionsIfNeeded returns true when it had to show a prompt, so the start is
            // skipped for this click.
            if (!askForPermissionsIfNeeded()){
                startTracklog();
            }
        }
    }

    /**
     * From Android 10 background location is a separate permission and both are needed, so API 29
     * gives two entries; below that only fine location is required.
     */
    public String[] prepareRequiredPermissions(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_BACKGROUND_LOCATION
            };
        }else{
            return new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
    }

    /**
     * Collects the required permissions not yet granted, requests them, and returns true only when
     * none were missing, so true means nothing was requested. Example on API 30 with both missing:
     * the list [fine, background] has two entries, background is dropped, only fine is requested,
     * and the method returns false. With only background missing the list has one entry, and it is
     * requested alone.
     */
    private boolean requirePermissions() {
        String[] requiredPermissions = prepareRequiredPermissions();
        List<String> missingPermissions = new ArrayList<>();
        for (String permission :
                requiredPermissions) {
            if (ContextCompat.checkSelfPermission(getContext(), permission) != PackageManager.PERMISSION_GRANTED){
                missingPermissions.add(permission);
            }
        }

        // From Android 11 the system ignores background location asked for together with the
        // foreground one, so that comes first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && missingPermissions.size() > 1) {
            missingPermissions.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        }
        if (!missingPermissions.isEmpty()) {
            // The cast requires this view to live in an Activity context; inflated from any other
            // context it throws ClassCastException.
            ActivityCompat.requestPermissions((Activity) getContext(),
                    missingPermissions.toArray(new String[0]),
                    PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);

            // PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION is an
            // app-defined int constant. The callback method gets the
            // result of the request.
        }

        return missingPermissions.isEmpty();
    }


    /**
     * Returns true when it showed a prompt and starting must wait. From Android 10, missing fine
     * location leads to an explanation dialog whose OK requests permissions, and granted fine but
     * missing background location leads to a dialog that opens the app's settings. Below Android
     * 10, requirePermissions asks directly. Example on API 29 with both granted: neither branch
     * runs, canStart stays true and the method returns false, so the click starts the service.
     */
    private boolean askForPermissionsIfNeeded() {
        boolean canStart = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED){
                canStart = false;
                String text;
                // From Android 11 the text embeds the system's label for the background option,
                // read from the PackageManager.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    text = getContext().getString(R.string.tracklog_location_permission_details, getContext().getPackageManager().getBackgroundPermissionOptionLabel());
                }else{
                    text = getContext().getString(R.string.tracklog_location_permission_details_pre11);
                }

                // Html.fromHtml with a mode flag needs API 24, which always holds here because
                // this branch runs only from Android 10.
                new AlertDialog.Builder(getContext())
                        .setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(pl.com.norveno.android.libs.tracklog.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // This requests the missing permissions from
                                // prepareRequiredPermissions; from Android 11 the foreground one
                                // alone while it is missing.
                                requirePermissions();
                            }
                        })
                        .show();
            }else if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                != PackageManager.PERMISSION_GRANTED){
                // Fine location is granted but background is not, so this dialog sends the user to
                // the app's system settings instead of making a request.
                canStart = false;
                String text;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
                    text = getContext().getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_location_permission_details_fallback, getContext().getPackageManager().getBackgroundPermissionOptionLabel());
                }else{
                    text = getContext().getString(pl.com.norveno.android.libs.tracklog.R.string.tracklog_location_permission_details_fallback_pre11);
                }

                new AlertDialog.Builder(getContext())
                        .setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
                        .setPositiveButton(R.string.tracklog_location_permission_open_settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                openAppSystemSettings();
                            }
                        })
                        .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        }else{
            // Below Android 10 no dialog is shown: any request is made at once, and whether one
            // was needed decides canStart.
            canStart = requirePermissions();
        }

        // Inverted: the caller treats true as "a prompt was shown, do not start".
        return !canStart;
    }

    private void openAppSystemSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // A package: URI with this app's name makes the settings action open this app's details
        // page.
        Uri uri = Uri.fromParts("package", getContext().getPackageName(), null);
        intent.setData(uri);
        getContext().startActivity(intent);
    }


    private void startTracklog() {
        final LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // Without the GPS provider enabled the service is not started, and the dialog offers the
        // location settings instead.
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            buildAlertMessageNoGps();
        } else {
            getContext().startService(new Intent(getContext(), TrackLogService.class));
        }
    }

    private void buildAlertMessageNoGps() {
        // The support AlertDialog is named in full because this file imports the android.app
        // AlertDialog.
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getContext());
        builder.setTitle(pl.com.norveno.android.libs.tracklog.R.string.gps_is_disable);
        builder.setMessage(pl.com.norveno.android.libs.tracklog.R.string.gps_turn_on)
                .setCancelable(false)
                .setPositiveButton(pl.com.norveno.android.libs.tracklog.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        getContext().startActivity(new Intent(
                                Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(pl.com.norveno.android.libs.tracklog.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, @SuppressWarnings("unused") final int id) {
                        dialog.cancel();
                    }
                });
        final android.support.v7.app.AlertDialog alert = builder.create();
        alert.show();
    }

    private void stopTracklog() {
        // Stopping uses a broadcast to the receiver nested in TrackLogService, sent by a
        // PendingIntent; if that PendingIntent is cancelled, a toast is shown instead.
        Intent intent = new Intent(getContext(), TrackLogService.SwitchOffTrackLogBroadcastReceiver.class);
        intent.setAction("switchOffTrackLogBroadcast");
        PendingIntent pendingSwitchOff = PendingIntent.getBroadcast(getContext(), 0, intent, 0);
        try {
            pendingSwitchOff.send();
        } catch (PendingIntent.CanceledException e) {
            Toast.makeText(getContext(), getContext().getString(R.string.tracklog_switch_off_old_version), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }

    }

    private boolean isTracklogWorking() {
        return ServiceUtils.isServiceRunning(getContext(), TrackLogService.class);
    }

    private boolean amIVisible() {
        return TrackLogSettingPersister.isTracklogShortcutEnabled(getContext());
    }

    @Override
    public boolean onLongClick(View v) {
        // The description shown is the hint set by updateHint; returning true consumes the long
        // press.
        Toast.makeText(getContext(), v.getContentDescription(), Toast.LENGTH_SHORT).show();
        return true;
    }
}
