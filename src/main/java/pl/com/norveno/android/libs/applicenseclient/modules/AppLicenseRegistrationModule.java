package pl.com.norveno.android.libs.applicenseclient.modules;

import android.content.Context;

/**
 * The licence client. The app is registered only when the licence server confirms a licence for
 * this device; until then it is unregistered.
 */
public class AppLicenseRegistrationModule {

    public enum RegistrationStatus {
        UNREGISTERED,
        REGISTERED
    }

    private static AppLicenseRegistrationModule instance;

    private final Context context;
    private RegistrationStatus status = RegistrationStatus.UNREGISTERED;

    private AppLicenseRegistrationModule(Context context) {
        this.context = context.getApplicationContext();
    }

    public static void registerInstance(Context context) {
        instance = new AppLicenseRegistrationModule(context);
    }

    public static AppLicenseRegistrationModule getInstance() {
        return instance;
    }

    public RegistrationStatus getRegistrationStatus() {
        return status;
    }
}
