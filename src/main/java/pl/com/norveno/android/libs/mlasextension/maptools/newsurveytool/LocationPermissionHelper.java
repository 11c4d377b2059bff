/*
 * Checks whether the app holds location permission and, when it does not, shows an explanatory
 * dialog or starts the system permission request. askForPermissionsIfNeeded returns false when
 * everything needed is already granted, and true when a dialog or request was started and the
 * answer has to come back later. From Android 10 the foreground permission is explained first and
 * requested from the dialog's OK button. A missing background permission instead sends the user to
 * the app's system settings. Below Android 10 the request is made directly.
 */
package pl.com.norveno.android.libs.mlasextension.maptools.newsurveytool;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;

import java.util.ArrayList;
import java.util.List;

import pl.com.norveno.android.libs.mlasextension.R;

public class LocationPermissionHelper {

  /**
   * Request codes for requestPermissions: the first is used when background location was wanted,
   * the second when it was not, so the receiving activity can tell the two cases apart.
   */
  public static final int LOCATION_PERMISSION_REQUEST          = 61424;
  public static final int LOCATION_PERMISSION_REQUEST_MINIMAL  = 61425;


  /**
   * Example on Android 11 with fine location granted, background requested and not granted: the
   * fallback dialog is shown, askOnResult stays false and the method returns true.
   */
  public static boolean askForPermissionsIfNeeded(final Context context, final boolean background) {
    boolean askOnResult = false;
    final int sdkVersion = Build.VERSION.SDK_INT;

    if (sdkVersion >= Build.VERSION_CODES.Q) {
      // try requesting foreground permissions
      boolean foregroundPermissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
      if (!foregroundPermissionGranted) {
        // From Android 11 the message is filled with the system's own label for the background
        // option.
        String text = sdkVersion >= Build.VERSION_CODES.R
            ? context.getString(
                R.string.location_permission_details,
                context.getPackageManager().getBackgroundPermissionOptionLabel())
            : context.getString(R.string.location_permission_details_pre11);
        new AlertDialog.Builder(context)
            .setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                requirePermissions(context, background);
              }
            })
            .show();
      } else if (background) {
        // try requesting background permission
        boolean backgroundPermissionGranted = ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
        if (!backgroundPermissionGranted) {
          String text = sdkVersion >= Build.VERSION_CODES.R
              ? context.getString(
                  R.string.location_permission_details_fallback,
                  context.getPackageManager().getBackgroundPermissionOptionLabel())
              : context.getString(R.string.location_permission_details_fallback_pre11);
          new AlertDialog.Builder(context)
              .setMessage(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY))
              .setPositiveButton(R.string.location_permission_open_settings, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  openAppSystemSettings(context);
                }
              })
              .show();
        }
        else askOnResult = true;
      } else {
        // Foreground is granted and background was not asked for, so nothing is missing.
        askOnResult = true;
      }

    } else {
      // Below Android 10 requirePermissions returns true when nothing was missing, which becomes a
      // false result here.
      askOnResult = requirePermissions(context, background);
    }

    return !askOnResult;
  }

  public static void showInvalidPermissionsDialog(Context context) {
    // The two-argument fromHtml exists only from Android 7, so older systems use the one-argument
    // form.
    new AlertDialog.Builder(context)
        .setMessage(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
            ? Html.fromHtml(context.getString(R.string.location_wrong_permission_error),
                Html.FROM_HTML_MODE_LEGACY)
            : Html.fromHtml(context.getString(R.string.location_wrong_permission_error)))
        .setPositiveButton(R.string.location_permission_open_settings, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            openAppSystemSettings(context);
          }
        })
        .setNegativeButton(R.string.cancel, null)
        .show();
  }

  private static void openAppSystemSettings(Context context) {
    Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
    // The package URI points the settings screen at this app's own details page.
    intent.setData(Uri.fromParts("package", context.getPackageName(), null));
    context.startActivity(intent);
  }


  /**
   * Requests every permission from prepareRequiredPermissions that is not yet granted and returns
   * true only when the final list is empty. When a request is needed the context must be an
   * Activity, or the cast throws ClassCastException. Example: on Android 11 with background true
   * and both permissions missing, the list has two entries, so background is dropped and only fine
   * location is requested, under code 61424. If background is false and only background is
   * missing, the list becomes empty and true is returned with no request.
   */
  private static boolean requirePermissions(Context context, boolean background) {
    boolean requirePermissions;

    //check if app has permission

    // ask for permissions

    List<String> permissionToRequest = new ArrayList<String>();
    String[] permissions = prepareRequiredPermissions();
    for (String permission : permissions)
      if (ContextCompat.checkSelfPermission(context, permission) !=
          PackageManager.PERMISSION_GRANTED)
        permissionToRequest.add(permission);
    // Background location only where it is needed, and from Android 11 not together with the
    // foreground one, since the system ignores such a request.
    if (!background || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permissionToRequest.size() > 1) {
      permissionToRequest.remove(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }
    if (!permissionToRequest.isEmpty()) {
      ActivityCompat.requestPermissions((Activity) context,
          permissionToRequest.toArray(new String[0]), background ? LOCATION_PERMISSION_REQUEST :
              LOCATION_PERMISSION_REQUEST_MINIMAL);
    }
    requirePermissions = permissionToRequest.isEmpty();
    return requirePermissions;
  }


  public static String[] prepareRequiredPermissions() {
    // Android 10 introduced the separate background location permission, so it is listed only from
    // that version up.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? new String[]
        { Manifest.permission.ACCESS_FINE_LOCATION,
          Manifest.permission.ACCESS_BACKGROUND_LOCATION} :
        new String[] { Manifest.permission.ACCESS_FINE_LOCATION };
  }
}
