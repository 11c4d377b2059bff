/*
 * Shows the app update screen: the current update status, the time of the last check, an
 * automatic-check switch with its interval seek bar, and a button that starts a check. onResume
 * binds the views, fills them from AppProperties through loadValues and registers a local
 * receiver. onPause writes the switch and interval back and unregisters the receiver. A manual
 * check stores the current time, shows a progress dialog and asks AppUpdateService to start. The
 * result arrives as a local broadcast whose handler removes the dialog, records whether a new
 * version exists, shows an update dialog or a toast, and reloads the labels.
 */
package pl.com.norveno.android.libs.mlas.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import pl.com.norveno.android.libs.commons.android.ActivityWithAdjustedActionBar;
import pl.com.norveno.android.libs.commons.language.LocaleManager;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.mlas.dialogs.ApplicationUpdateAvailableDialog;
import pl.com.norveno.android.libs.mlas.dialogs.UpdateProgressDialog;
import pl.com.norveno.android.libs.mlas.updates.ApkVersion;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateResult;
import pl.com.norveno.android.libs.mlas.updates.AppUpdateService;
import pl.com.norveno.android.libs.properties.AppProperties;

public class UpdateActivity extends ActivityWithAdjustedActionBar {

	@Override
	protected void attachBaseContext(Context newBase) {
		// Resources of this activity come from the context returned by
		// LocaleManager.updateResources, so every getString call below goes through that wrapped
		// context.
		super.attachBaseContext(LocaleManager.updateResources(newBase));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.update_layout);
		super.onCreate(savedInstanceState);
		setTitle(R.string.app_update_title);

	}

	private static final String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm";
	private TextView updateInfo;
	private TextView lastTimeCheck;
	private CheckBox autoCheck;
	private SeekBar autoCheckInterval;
	private TextView offlineModeError;
	private TextView autoCheckIntervalText;
	private Button checkNow;
	/**
	 * Interval lengths in milliseconds, taken from the auto_update_interval_array resource; the
	 * seek bar progress is an index into this array.
	 */
	private int[] intervals;
	private UpdateResultReceiver updateReceiver = new UpdateResultReceiver();

	@Override
	protected void onResume() {
		// The views and intervals are looked up before loadValues runs, because loadValues reads
		// all of them.
		intervals = getResources().getIntArray(R.array.auto_update_interval_array);
		updateInfo = findViewById(R.id.update_layout_update_info);
		lastTimeCheck = findViewById(R.id.update_layout_last_time_check);
		autoCheck = findViewById(R.id.update_layout_check_automaticly);
		autoCheckInterval = findViewById(R.id.update_layout_check_period);
		autoCheckIntervalText = findViewById(R.id.update_layout_check_period_text);
		offlineModeError = findViewById(R.id.update_layout_check_automaticly_offline);
		checkNow = findViewById(R.id.update_layout_check_now);

		loadValues();

		autoCheckInterval.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// progress is an index into intervals. loadValues sets the seek bar max to
				// intervals.length - 1, so the index stays in range.
				autoCheckIntervalText.setText(prepareTime(intervals[progress]));
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
		checkNow.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				triggerUpdate();
			}
		});
		// A fresh receiver is created on each resume because onPause unregisters and clears the
		// previous one. Since it is registered only between onResume and onPause, results that
		// arrive while paused are not handled here.
		updateReceiver = new UpdateResultReceiver();
		// Only local broadcasts with the action broadcastUpdateKey reach the receiver.
		IntentFilter intentFilter = new IntentFilter("broadcastUpdateKey");
		LocalBroadcastManager.getInstance(this).registerReceiver(updateReceiver, intentFilter);
		super.onResume();
	}

	@Override
	protected void onPause() {
		// The switch and seek bar are saved before leaving, so the next resume shows what the user
		// left.
		saveChanges();

		if (updateReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(updateReceiver);
			updateReceiver = null;
		}
		super.onPause();
	}

	/**
	 * Handles the result of a check by comparing the resultStateKey extra against three
	 * AppUpdateResult values. Any other value only dismisses the dialog and reloads the labels. A
	 * null intent is reported with the same toast as a connection error.
	 */
	private class UpdateResultReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The progress dialog is removed first, whatever the outcome.
			dismissProgressDialog();
			if (intent != null) {
				if (intent.getSerializableExtra("resultStateKey")
						.equals(AppUpdateResult.UPDATE_AVAILABLE)) {
					AppProperties.getInstance().setNewVersionAvailable(true);
					ApkVersion apkVersion = intent.getParcelableExtra(ApkVersion.TAG);

					Bundle args = new Bundle();
					args.putParcelable(ApkVersion.TAG, apkVersion);
					ApplicationUpdateAvailableDialog updateAvailableDialog = new ApplicationUpdateAvailableDialog();
					updateAvailableDialog.setArguments(args);

					FragmentManager fragmentManager = getSupportFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					// An update dialog already attached under the same tag is removed in the same
					// transaction, so this path never stacks two of them.
					Fragment progressDialogPreviousFragment = fragmentManager
							.findFragmentByTag(ApplicationUpdateAvailableDialog.TAG);
					if (progressDialogPreviousFragment != null) {
						ft.remove(progressDialogPreviousFragment);
					}
					ft.add(updateAvailableDialog, ApplicationUpdateAvailableDialog.TAG);
					// commitAllowingStateLoss lets the transaction go through even after the
					// activity state has been saved, where commit would throw.
					ft.commitAllowingStateLoss();
				} else if (intent.getSerializableExtra("resultStateKey")
						.equals(AppUpdateResult.CONNECTION_ERROR)) {
					Toast.makeText(getApplicationContext(), R.string.update_check_error_description, Toast.LENGTH_LONG)
							.show();
				} else if (intent.getSerializableExtra("resultStateKey")
						.equals(AppUpdateResult.UPDATE_NOT_AVAILABLE)) {
					AppProperties.getInstance().setNewVersionAvailable(false);
					Toast.makeText(
							getApplicationContext(),
							String.format(Locale.ENGLISH, getString(R.string.app_update_up_to_date),
									getString(R.string.app_name)), Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(getApplicationContext(), R.string.update_check_error_description, Toast.LENGTH_LONG)
						.show();
			}
			// Reloads the labels so the status line reflects the flag just stored.
			loadValues();
		}
	}

	/**
	 * Does nothing once the activity is finishing. A previous progress dialog under the same tag
	 * is replaced rather than stacked.
	 */
	private void showProgressDialog() {
		if (!this.isFinishing()) {
			UpdateProgressDialog progressDialog = new UpdateProgressDialog();
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment progressDialogPreviousFragment = fragmentManager.findFragmentByTag(UpdateProgressDialog.TAG);
			if (progressDialogPreviousFragment != null) {
				ft.remove(progressDialogPreviousFragment);
			}
			ft.add(progressDialog, UpdateProgressDialog.TAG);
			ft.commitAllowingStateLoss();

		}
	}

	/**
	 * Removes the progress dialog by tag; if none is attached, the empty transaction is still
	 * committed.
	 */
	private void dismissProgressDialog() {
		if (!this.isFinishing()) {
			FragmentManager fragmentManager = this.getSupportFragmentManager();
			FragmentTransaction ft = fragmentManager.beginTransaction();
			Fragment previousFragment = fragmentManager
					.findFragmentByTag(UpdateProgressDialog.TAG);
			if (previousFragment != null) {
				ft.remove(previousFragment);
			}
			ft.commitAllowingStateLoss();
		}
	}

	/**
	 * The timestamp is stored before the check starts, so the last-check label shows the attempt
	 * even when the check later fails.
	 */
	private void triggerUpdate() {
		AppProperties.getInstance().setLastTimeStampOfUpdateCheck(System.currentTimeMillis());
		showProgressDialog();
		AppUpdateService.startCheck(this);
	}

	private void loadValues() {

		AppProperties appProperties = AppProperties.getInstance();
		String updateInfoText = appProperties.getNewVersionAvailable() ? getString(R.string.app_update_outdated)
				: getString(R.string.app_update_up_to_date);
		updateInfoText = String.format(Locale.ENGLISH, updateInfoText, getString(R.string.app_name));
		updateInfo.setText(updateInfoText);
		// A stored timestamp of -1 means no check has been made yet.
		if (appProperties.getLastTimeStampOfUpdateCheck() == -1)
			lastTimeCheck.setText(R.string.app_update_never_checked);
		else {
			String lastTimeCheckText = getString(R.string.app_update_last_time_check);
			lastTimeCheckText = String.format(Locale.ENGLISH, lastTimeCheckText,
					getDate(appProperties.getLastTimeStampOfUpdateCheck()));
			lastTimeCheck.setText(lastTimeCheckText);
		}

		autoCheck.setChecked(appProperties.getAutoUpdateCheck());
		// Max is the last index of intervals, so with five entries the bar runs from 0 to 4.
		autoCheckInterval.setMax(intervals.length - 1);
		// Progress moves to the index whose interval equals the stored one. If none matches, the
		// bar keeps its previous position while the label below still shows the stored interval.
		for (int i = 0; i < intervals.length; i++) {
			if (intervals[i] == appProperties.getTimeOfUpdateCheck())
				autoCheckInterval.setProgress(i);
		}
		autoCheckIntervalText.setText(prepareTime(appProperties.getTimeOfUpdateCheck()));
		offlineModeError.setVisibility(appProperties.getOfflineMode() ? View.VISIBLE : View.GONE);
	}

	private void saveChanges() {
		AppProperties appProperties = AppProperties.getInstance();
		appProperties.setAutoUpdateCheck(autoCheck.isChecked());
		int[] array = getResources().getIntArray(R.array.auto_update_interval_array);
		// Stores the interval at the bar's current index, reading the resource array again instead
		// of the cached field.
		appProperties.setTimeOfUpdateCheck(array[autoCheckInterval.getProgress()]);
	}

	/**
	 * Turns a millisecond duration into a week or day label, rounding down. For example, 14 days
	 * gives 2 weeks and the many-weeks text; 10 days gives 1 week and the one-week text; 3 days
	 * gives the many-days text with 3. Anything under one day returns an empty string.
	 */
	private String prepareTime(long timeInMilis) {
		int days = (int) TimeUnit.MILLISECONDS.toDays(timeInMilis);
		String text = "";
		int weeks = days / 7;
		if (weeks > 0) {
			if (weeks > 1) {
				text = getString(R.string.update_many_weeks);
				return String.format(Locale.ENGLISH, text, weeks);
			} else if (weeks == 1) {
				text = getString(R.string.update_one_week);
				return String.format(Locale.ENGLISH, text, weeks);
			}
		} else if (days > 0) {
			if (days > 1) {
				text = getString(R.string.update_many_days);
				return String.format(Locale.ENGLISH, text, days);
			} else if (days == 1) {
				text = getString(R.string.update_one_day);
				return String.format(Locale.ENGLISH, text, days);
			}
		}
		return text;

	}

	/**
	 * Formats the timestamp with DATE_TIME_FORMAT in the default time zone, which
	 * Calendar.getInstance supplies.
	 */
	private String getDate(long timeInMilis) {
		DateFormat formatter = new SimpleDateFormat(DATE_TIME_FORMAT, Locale.ENGLISH);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(timeInMilis);
		return formatter.format(calendar.getTime());

	}
}
