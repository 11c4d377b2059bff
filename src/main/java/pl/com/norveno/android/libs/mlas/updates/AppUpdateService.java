package pl.com.norveno.android.libs.mlas.updates;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import pl.com.norveno.android.libs.commons.io.StreamHelper;
import pl.com.norveno.android.libs.mlas.R;

/**
 * Asks the update server which version of the app it offers and compares it with the installed
 * one given in the intent (ApkVersion.TAG). The update file is a JSON object with the app code, the
 * version code and name of the newest release, and the address of its apk. The result goes out as
 * the local broadcast "broadcastUpdateKey": "resultStateKey" holds an AppUpdateResult and, for an
 * update, ApkVersion.TAG holds the version offered.
 */
public class AppUpdateService extends IntentService {
    public static final String BROADCAST_UPDATE_KEY = "broadcastUpdateKey";
    public static final String RESULT_STATE_KEY = "resultStateKey";
    private static final String TAG = AppUpdateService.class.getSimpleName();
    private static final int TIMEOUT_MS = 15000;

    public AppUpdateService() {
        super(TAG);
    }

    /**
     * Starts a check of the installed version against the update file that the app's strings name.
     */
    public static void startCheck(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            context.startService(new Intent(context, AppUpdateService.class).putExtra(ApkVersion.TAG, new ApkVersion(info.versionCode,
                    context.getString(R.string.applicenseclient_app_version), context.getString(R.string.applicenseclient_app_code),
                    context.getString(R.string.url_to_update_file))));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ApkVersion installed = intent.getParcelableExtra(ApkVersion.TAG);
        Intent result = new Intent(BROADCAST_UPDATE_KEY);
        try {
            JSONObject offer = new JSONObject(download(installed.getUrl()));
            ApkVersion offered = new ApkVersion(offer.getInt("versionCode"), offer.getString("versionName"),
                    offer.getString("appCode"), offer.getString("url"));
            if (offered.getAppCode().equals(installed.getAppCode()) && offered.getVersionCode() > installed.getVersionCode()) {
                result.putExtra(RESULT_STATE_KEY, AppUpdateResult.UPDATE_AVAILABLE);
                result.putExtra(ApkVersion.TAG, offered);
            } else {
                result.putExtra(RESULT_STATE_KEY, AppUpdateResult.UPDATE_NOT_AVAILABLE);
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Update check failed: " + e.getMessage());
            result.putExtra(RESULT_STATE_KEY, AppUpdateResult.CONNECTION_ERROR);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static String download(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                return StreamHelper.readText(in);
            }
        } finally {
            connection.disconnect();
        }
    }
}
