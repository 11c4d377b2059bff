/*
 * Keeps the app's licence status and gets it from the licence server. A status check starts on a
 * daemon thread when the module is registered, and a registration sends the user's key. Both go
 * through one GET request whose address holds the server address, the app code, the device's
 * Android ID and an optional key. The status becomes REGISTERED only for an HTTP 200 answer whose
 * JSON status is REGISTERED; any other answer, a timeout or unreadable JSON sets it to
 * UNREGISTERED.
 */
package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.commons.io.StreamHelper;

/**
 * The licence client. The app counts as registered only while the licence server confirms a
 * licence for this device and app; at registration of the module it asks the server, and any other
 * answer, or none, leaves it unregistered.
 */
public class AppLicenseRegistrationModule {
    private static final String TAG = AppLicenseRegistrationModule.class.getSimpleName();
    private static final int TIMEOUT_MS = 10000;

    public enum RegistrationStatus {
        UNREGISTERED,
        REGISTERED
    }

    private static AppLicenseRegistrationModule instance;

    private final Context context;
    /**
     * Volatile because the background check writes it while the screen reads it on the main
     * thread.
     */
    private volatile RegistrationStatus status = RegistrationStatus.UNREGISTERED;

    private AppLicenseRegistrationModule(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void registerInstance(Context context) {
        final AppLicenseRegistrationModule module = new AppLicenseRegistrationModule(context);
        // The instance is set before the check starts, so getInstance already answers, with
        // UNREGISTERED, while the check runs.
        instance = module;
        Thread check = new Thread(new Runnable() {
            @Override
            public void run() {
                module.checkRegistration();
            }
        }, TAG);
        // A daemon thread does not keep the process alive while it waits for the server.
        check.setDaemon(true);
        check.start();
    }

    public static AppLicenseRegistrationModule getInstance() {
        return instance;
    }

    public RegistrationStatus getRegistrationStatus() {
        return status;
    }

    /**
     * Asks the licence server for this device's licence and keeps its answer.
     */
    public RegistrationStatus checkRegistration() {
        return ask("/status", null);
    }

    /**
     * Asks the licence server to register this device with the licence key the user typed, and
     * keeps its answer.
     */
    public RegistrationStatus register(String licenceKey) {
        return ask("/register", licenceKey);
    }

    /**
     * Blocks for up to two 10-second timeouts, one to connect and one to read, so it must run off
     * the main thread.
     */
    private RegistrationStatus ask(String call, String licenceKey) {
        RegistrationStatus answer = RegistrationStatus.UNREGISTERED;
        try {
            String device = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // String.valueOf turns a missing Android ID into the text null instead of throwing.
            String address = context.getString(R.string.applicenseclient_server_url) + call + "?app="
                    + URLEncoder.encode(context.getString(R.string.applicenseclient_app_code), "UTF-8")
                    + "&device=" + URLEncoder.encode(String.valueOf(device), "UTF-8")
                    + (licenceKey == null ? "" : "&key=" + URLEncoder.encode(licenceKey, "UTF-8"));
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            try {
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK
                        && "REGISTERED".equals(new JSONObject(readResponse(connection.getInputStream())).optString("status"))) {
                    answer = RegistrationStatus.REGISTERED;
                }
            } finally {
                // Disconnects even when reading or parsing throws.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            Log.w(TAG, "Licence check failed: " + e.getMessage());
        }
        // Every call overwrites the stored status, so a failed check turns an earlier REGISTERED
        // back into UNREGISTERED.
        status = answer;
        return answer;
    }

    private static String readResponse(InputStream in) throws IOException {
        try {
            return StreamHelper.readText(in);
        } finally {
            in.close();
        }
    }
}
