/*
 * Shows whether the app is registered and lets the user send a licence key; the network call runs
 * in the background, and its answer updates both the status line and the answer line. At start the
 * screen shows the status the licence module last kept, which reads unregistered until the
 * module's first check has confirmed a licence.
 */
package pl.com.norveno.android.libs.applicenseclient.activities;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import pl.com.norveno.android.libs.R;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule;
import pl.com.norveno.android.libs.applicenseclient.modules.AppLicenseRegistrationModule.RegistrationStatus;
import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;

/**
 * The licence screen: the registration status the licence client holds, and registration with a
 * licence key, which the licence server confirms or refuses.
 */
public class AppLicenseActivity extends ActivityWithAdjustedActionBar implements View.OnClickListener {
    private TextView status;
    private TextView answer;
    private EditText key;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_license);
        setTitle(R.string.app_license_title);
        status = findViewById(R.id.app_license_status);
        answer = findViewById(R.id.app_license_answer);
        key = findViewById(R.id.app_license_key);
        findViewById(R.id.app_license_register).setOnClickListener(this);
        showStatus(AppLicenseRegistrationModule.getInstance().getRegistrationStatus());
    }

    private void showStatus(RegistrationStatus registrationStatus) {
        status.setText(registrationStatus == RegistrationStatus.REGISTERED
                ? R.string.app_license_registered : R.string.app_license_unregistered);
    }

    @Override
    public void onClick(View v) {
        // The key is read and trimmed here on the main thread, because views must not be touched
        // from the background task.
        final String licenceKey = key.getText().toString().trim();
        answer.setText(R.string.app_license_checking);
        // Android refuses network calls on the main thread; the thread pool executor runs this
        // task beside other AsyncTasks instead of queuing it behind them.
        new AsyncTask<Void, Void, RegistrationStatus>() {
            @Override
            protected RegistrationStatus doInBackground(Void... voids) {
                return AppLicenseRegistrationModule.getInstance().register(licenceKey);
            }

            // Runs on the main thread. A failed call arrives here as UNREGISTERED and is shown as
            // refused.
            @Override
            protected void onPostExecute(RegistrationStatus result) {
                showStatus(result);
                answer.setText(result == RegistrationStatus.REGISTERED
                        ? R.string.app_license_accepted : R.string.app_license_refused);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
