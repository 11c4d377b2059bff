/*
 * Lets the user sign in to the server by entering base URL, port, username and password, and shows
 * either that form or the signed-in user with a logout button. onCreate binds the views and calls
 * updateLayout, which refills the fields from SatMonitorPersister and picks what is visible from
 * its logged-in flag. onClickLogin checks the form and passes a composed URL to
 * checkUsernameAndPassword, whose GET request sends the credentials as headers. On success,
 * addNewUserOrUpdatePassword stores the values before updateLayout runs again. A shared progress
 * dialog stays up from the click until a result dialog replaces it.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import org.apache.http.Header;

import pl.com.norveno.android.libs.language.LocaleManager;
import pl.com.norveno.android.libs.mapdata.db.MetaDatabaseHelper;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.settings.SatMonitorPersister;

public class SatMonitorConfigActivity extends TaxusCompatOrmLiteActivity<MetaDatabaseHelper>
{
	private static final String TAG = SatMonitorConfigActivity.class.getSimpleName();
	private EditText username;
	private EditText password;
	private Button login;
	private Button logout;
	private TextView urlLabel;
	private TextView portLabel;
	private TextView usernameLabel;
	private TextView passwordLabel;
	private EditText url;
	private EditText port;
	/**
	 * Created on the first showProgress and reused for every later request; it is null until then,
	 * which is why hideProgress checks it.
	 */
	private ProgressDialog progressDialog;
	private TextView currentUser;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sat_monitor_config);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
			actionBar.hide();

		currentUser = findViewById(R.id.sat_monitor_current_user);
		usernameLabel = findViewById(R.id.sat_monitor_username_label);
		username = findViewById(R.id.sat_monitor_username);
		passwordLabel = findViewById(R.id.sat_monitor_password_label);
		password = findViewById(R.id.sat_monitor_password);
		login = findViewById(R.id.sat_monitor_login);
		logout = findViewById(R.id.sat_monitor_logout);
		urlLabel = findViewById(R.id.sat_monitor_base_url_label);
		portLabel = findViewById(R.id.sat_monitor_port_label);
		url = findViewById(R.id.sat_monitor_base_url);
		port = findViewById(R.id.sat_monitor_port);

		updateLayout();
	}

	@Override
	protected void attachBaseContext(Context newBase)
	{
		// The context returned by LocaleManager.updateResources becomes the base context, so every
		// getString call and the inflated layout resolve through it.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	/**
	 * Always reloads all four fields from storage before choosing visibility. After a successful
	 * login, the stored scheme-prefixed base URL therefore replaces what was typed.
	 */
	private void updateLayout()
	{
		username.setText(SatMonitorPersister.getUsername(this));
		password.setText(SatMonitorPersister.getPassword(this));
		url.setText(SatMonitorPersister.getBaseUrl(this));
		port.setText(SatMonitorPersister.getPort(this));
		passwordLabel.setText(getString(R.string.password));
		// When logged in, only the current-user text and the logout button remain visible;
		// otherwise the form and the login button are shown instead.
		if (SatMonitorPersister.isUserLoggedIn(this))
		{
			username.setVisibility(View.GONE);
			password.setVisibility(View.GONE);
			usernameLabel.setVisibility(View.GONE);
			passwordLabel.setVisibility(View.GONE);
			urlLabel.setVisibility(View.GONE);
			portLabel.setVisibility(View.GONE);
			url.setVisibility(View.GONE);
			port.setVisibility(View.GONE);

			logout.setVisibility(View.VISIBLE);
			login.setVisibility(View.GONE);

			currentUser.setVisibility(View.VISIBLE);
			currentUser.setText(String.format("%s %s", getString(R.string.you_are_logged_in_as),
					SatMonitorPersister.getUsername(this)));
		}
		else
		{
			username.setVisibility(View.VISIBLE);
			password.setVisibility(View.VISIBLE);
			usernameLabel.setVisibility(View.VISIBLE);
			passwordLabel.setVisibility(View.VISIBLE);

			logout.setVisibility(View.GONE);
			urlLabel.setVisibility(View.VISIBLE);
			portLabel.setVisibility(View.VISIBLE);
			url.setVisibility(View.VISIBLE);
			port.setVisibility(View.VISIBLE);

			currentUser.setVisibility(View.GONE);
			login.setVisibility(View.VISIBLE);
		}
	}

	public void onClickLogin(View v)
	{
		// The dialog is shown before validation, so the empty-field branch must hide it again
		// before returning.
		showProgress(getString(R.string.loading));

		// Only exactly empty text fails; a field holding just spaces passes this check.
		if ("".equals(port.getText().toString()) || "".equals(url.getText().toString())
				|| "".equals(username.getText().toString())
				|| "".equals(password.getText().toString()))
		{
			hideProgress();
			Toast.makeText(this, R.string.fill_in_all_fields, Toast.LENGTH_SHORT)
					.show();
			return;
		}

		// The login path from resources is appended after host and port, e.g. url host and port
		// 8443 give host:8443 followed by that path.
		String absoluteUrl = String.format("%s:%s%s", url.getText().toString(),
				port.getText().toString(),
				getString(R.string.satmonitor_url_login));

		checkUsernameAndPassword(absoluteUrl);
	}

	public void onClickLogout(View v)
	{
		// Removes the persisted user; updateLayout then shows the form again.
		SatMonitorPersister.deleteUser(this);
		updateLayout();
	}

	private void checkUsernameAndPassword(String absoluteUrl) {
		// Without a scheme, port 80 means plain HTTP, any other port HTTPS
		if (!absoluteUrl.startsWith("http://") && !absoluteUrl.startsWith("https://"))
			if ("80".equals(port.getText() == null ? null : port.getText().toString().trim()))
				absoluteUrl = "http://" + absoluteUrl;
			else
				absoluteUrl = "https://" + absoluteUrl;

		// A new client per attempt, so the two credential headers belong to this request alone.
		AsyncHttpClient client = new AsyncHttpClient();
		client.addHeader(getString(R.string.satmonitor_header_login),
				username.getText().toString());
		client.addHeader(getString(R.string.satmonitor_header_password),
				password.getText().toString());
		// Passing the main looper makes the callbacks run on the UI thread, which lets them touch
		// views and show dialogs directly.
		client.get(absoluteUrl, new AsyncHttpResponseHandler(getMainLooper()) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				// Storage is updated before updateLayout so the refreshed layout reads the new
				// logged-in state; the dialog's OK button closes the activity.
				addNewUserOrUpdatePassword();
				updateLayout();
				showAlertDialog(getString(R.string.you_logged_in), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				}, null);
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
								  Throwable error) {
				Log.w(TAG, "------=================== BEGIN =======================----------");
				Log.w(TAG, "statusCode: " + String.valueOf(statusCode));
				if (responseBody != null && responseBody.length > 0)
					Log.w(TAG, "responseBody: " + new String(responseBody));
				Log.w(TAG, "------=================== END =======================----------");
				// 401 means the server rejected the credentials; every other failure status gets
				// the generic connection message.
				if (statusCode == 401)
					showAlertDialogWithOKButton(getString(R.string.wrong_username_or_password));
				else
					showAlertDialogWithOKButton(getString(R.string.failed_to_connect_to_server));
				hideProgress();
			}
		});
	}

	private void addNewUserOrUpdatePassword()
	{
		String baseUrl = url.getText().toString();

		if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://"))
			if ("80".equals(port.getText() == null ? null : port.getText().toString().trim()))
				baseUrl = "http://" + baseUrl;
			else
				baseUrl = "https://" + baseUrl;

		if (!SatMonitorPersister.isUserLoggedIn(this))
		{
			SatMonitorPersister.setUsernameAndPassword(this, username.getText().toString(),
					password.getText().toString());
			SatMonitorPersister.setBaseUrl(this, baseUrl);
			SatMonitorPersister.setPort(this, port.getText().toString());
		}
		else
		{
			if (SatMonitorPersister.getUsername(this).equals(username.getText().toString()))
			{
				if (!SatMonitorPersister.getPassword(this).equals(password.getText().toString()))
				{
					SatMonitorPersister.setPassword(this, password.getText().toString());
				}
			}
		}
	}

	private void showAlertDialogWithOKButton(String message)
	{
		// An empty listener is still passed because showAlertDialog adds the OK button only for a
		// non-null listener.
		showAlertDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {

			}
		}, null);
	}

	/**
	 * Hides the progress dialog first, so callers need not. A button is added only for each
	 * non-null listener; the back key can dismiss the dialog, but touches outside it cannot.
	 */
	private void showAlertDialog(String message,
								 DialogInterface.OnClickListener positiveListener,
								 DialogInterface.OnClickListener negativeListener)
	{
		hideProgress();

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(R.string.sat_monitor)
				.setMessage(message)
				.setCancelable(true);
		if (positiveListener != null)
			builder.setPositiveButton(getString(R.string.ok), positiveListener);
		if (negativeListener != null)
			builder.setNegativeButton(getString(R.string.no), negativeListener);

		AlertDialog dlg = builder.create();
		dlg.setCanceledOnTouchOutside(false);
		dlg.show();
	}

	private void showProgress(String msg)
	{
		if (progressDialog == null)
			progressDialog = new ProgressDialog(this);

		progressDialog.setMessage(msg);
		// Not cancelable, so the user cannot dismiss it while the request runs; it stays until
		// hideProgress dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void hideProgress()
	{
		if (progressDialog != null)
			progressDialog.dismiss();
	}
}
