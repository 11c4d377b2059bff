/*
 * Runs a SILP project import in the background and reports its progress through a single
 * notification. Clients bind through LocalBinder and call addTask, which cancels any running
 * import and starts ProjectCreatorTask. Its background step asks MLasForestryService for a project
 * path and builds a URL from it; its UI-thread step then starts a FileDownloadTask into an mLas
 * folder under external Downloads. The downloadFeedback callbacks update the notification. On
 * success they store the file path and update flag in AppProperties and send a local broadcast.
 * The isUpdate field, set in addTask, carries the flag to that point, and the service stops itself
 * when the download ends.
 */
package pl.com.norveno.android.amldata.silp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import pl.com.norveno.android.libs.commons.util.FileDownloadTask;
import pl.com.norveno.android.libs.mlas.R;
import pl.com.norveno.android.libs.properties.AppProperties;

public class SilpDownloadService extends Service {

	private static final String TAG = SilpDownloadService.class.getSimpleName();
	
	/**
	 * Action of the local broadcast sent after a successful download; the two extras below carry
	 * the saved file path and the update flag.
	 */
	public static final String BROADCAST_MSG= "pl.com.norveno.android.amldata.silp."+TAG;
   public static final String DOWNLOADED_PROJECT_URI= "DownloadedProjectUri";
   public static final String DOWNLOADED_PROJECT_IS_UPDATE_URI= "DownloadedProjectIsUpdate";
	/**
	 * A string resource id reused as the notification id, so every notify and cancel call acts on
	 * the same notification.
	 */
	public static final int NOTIFICATION = R.string.silp_import_notification_title;

	/**
	 * Set from the config in addTask and read when the download finishes, so a later addTask
	 * replaces it before the result is stored and broadcast.
	 */
	private boolean isUpdate= false;

   private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Lets clients in the same process call addTask, cancelImport and isImportInProgress on the
	 * service object directly.
	 */
	private final IBinder mBinder = new LocalBinder();

	private FileDownloadTask downloadTask;
	private ProjectCreatorTask projectCreatorTask;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onCreate() {
      // Must be set before clearNotification, which uses it; clearing removes any notification
      // left by an earlier run of the service.
      notificationManager = (NotificationManager)
            getSystemService(Context.NOTIFICATION_SERVICE);
		clearNotification();
		super.onCreate();
	}

	/**
	 * The project step counts while it is running. After onPostExecute that task is FINISHED, so
	 * only a started, running download keeps this true.
	 */
	public synchronized boolean isImportInProgress() {
		if ((projectCreatorTask != null
				&& projectCreatorTask.getStatus() == AsyncTask.Status.RUNNING)
				|| (downloadTask != null
						&& downloadTask.isExecuted() && downloadTask
						.getTaskState() == AsyncTask.Status.RUNNING))
			return true;
		else
			return false;
	}

	/**
	 * Touches the tasks only while an import is running: it interrupts the project task if still
	 * active, cancels the download, drops both references and removes the notification. stopSelf
	 * ends the service only once no client is bound.
	 */
	public synchronized void cancelImport(boolean stopService) {
		if (isImportInProgress()) {
			if (projectCreatorTask != null) {
				if (projectCreatorTask.getStatus() != AsyncTask.Status.FINISHED &&
						!projectCreatorTask.isCancelled()) {
					projectCreatorTask.cancel(true);
				}
				projectCreatorTask = null;
			}
			if (downloadTask != null) {
				downloadTask.cancel();
				downloadTask = null;
			}
			clearNotification();
		}
		if (stopService) {
			stopSelf();
		}
	}

	private void initNotification() {
		// An indeterminate bar is shown while the server prepares the project. updateNotification
		// reuses this builder, so initNotification must run first.
		notificationBuilder = new NotificationCompat.Builder(this)
				.setContentTitle(getString(NOTIFICATION))
            .setTicker(getString(R.string.silp_data_generating_project))
				.setContentText(getString(R.string.silp_data_generating_project))
				.setProgress(100, 100, true)
				.setSmallIcon(R.drawable.ic_stat_notify);

		Notification notification = notificationBuilder.build();
		// Keeps the user from clearing the notification while the project is being generated.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		notificationManager.notify(NOTIFICATION, notification);
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void updateNotification(
			String text, int percent, boolean sticky, boolean dismissibleOnClick) {
		notificationBuilder.setTicker(text);
		notificationBuilder.setContentText(text);
		// A percent of -1 stands for no progress, and a max of 0 removes the bar; the final
		// success and failure texts use this.
		if (percent > -1) {
			notificationBuilder.setProgress(100, percent, false);
		} else {
			notificationBuilder.setProgress(0, 0, false);
		}

		Notification notification = notificationBuilder.build();
		// When sticky is false the notification cannot be cleared, which is what download progress
		// uses. Final results pass true for both flags, so they can be cleared and vanish when
		// tapped.
		if (!sticky) {
         notification.flags |= Notification.FLAG_NO_CLEAR;
		}
		if (dismissibleOnClick) {
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}

		notificationManager.notify(NOTIFICATION, notification);
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public synchronized void addTask(SilpImportConfig di) {
		// Any earlier task is cancelled before the new one is created, so only one import runs at
		// a time; passing false keeps the service alive.
		clearNotification();
		this.isUpdate= di.isUpdate();
		if (projectCreatorTask == null) {
			projectCreatorTask = new ProjectCreatorTask();
		} else {
			cancelImport(false);

			projectCreatorTask = new ProjectCreatorTask();
		}

		// On Honeycomb and later the thread pool executor runs the task without queueing it behind
		// other AsyncTasks on the default serial executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			projectCreatorTask.executeOnExecutor(
            AsyncTask.THREAD_POOL_EXECUTOR, di);
		} else {
			projectCreatorTask.execute(di);
		}
	}

   private class ProjectCreatorTask extends
         AsyncTask<SilpImportConfig, Void, URL> {

		private static final String MLAS_DOWNLOAD_DIR = "mLas";

		@Override
		protected void onPreExecute() {
			initNotification();
			super.onPreExecute();
		}

		@Override
		protected URL doInBackground(SilpImportConfig... importDatas) {
			MLasForestryService silpService = new MLasForestryService();

			try {
				SilpImportConfig dataConfig = importDatas[0];
				String projectPath = null;
				String dateFromStr;
				String dateToStr;
				
				// In update mode the years are sent as negative values
				if(dataConfig.isUpdate()){
					// For example, years 2019 to 2021 are sent as "-2019" and "-2021".
					dateFromStr=String.valueOf((dataConfig.getFromDate()*-1));
					dateToStr=String.valueOf((dataConfig.getToDate()*-1));
				}
				else{
					dateFromStr=String.valueOf(dataConfig.getFromDate());
					dateToStr=String.valueOf(dataConfig.getToDate());
				}
				
				projectPath = silpService.getProjectLink(
						dataConfig.getSilpConfig().getAddress(), 
						dataConfig.getSilpConfig().getPort(), 
						dataConfig.getSilpConfig().getLogin(), 
						dataConfig.getSilpConfig().getPass(), 
						dataConfig.getSilpConfig().getDbName(), 
						dateFromStr, 
						dateToStr, 
						dataConfig.getSelectedLayers(), 
						dataConfig.getDataOptions(), 
						dataConfig.getForestries());
				

				// Checked after the blocking server call so that a cancelled import produces no
				// URL; onPostExecute is then not called.
				if (isCancelled()) {
					return null;
				}
				// The address must include the scheme, and projectPath is appended directly after
				// the port. Values that do not form a valid URL land in the catch, and the
				// resulting null is reported in onPostExecute as a failed download.
				return new URL(dataConfig.getSilpConfig().getAddress()
						+ ":"
						+ dataConfig.getSilpConfig().getPort()
						+ projectPath);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onPostExecute(URL result) {
			// Guards against a task that was cancelled while its result was being delivered.
			if (isCancelled()) {
				return;
			}

			if (result == null){
            updateNotification(
                  getString(R.string.silp_data_project_download_failed),
                  -1, true, true);

				return;
			}

			File sdDir = Environment.getExternalStorageDirectory();
			File downDir = new File(sdDir, Environment.DIRECTORY_DOWNLOADS);

			File outDir = new File(downDir, MLAS_DOWNLOAD_DIR);
			// mkdirs also creates the Downloads folder if it is missing.
			if (!outDir.exists())
				outDir.mkdirs();

			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('/');
			splitter.setString(result.getFile());

			// The last path segment is the file name
			String fileName = "";
			while (splitter.hasNext()) {
				fileName = splitter.next();
			}

			// For example, a last segment of a.zip;b.zip is saved as a.zip.
			fileName = simplifyMlasPackageName(fileName);
			File outFile = new File(outDir, fileName);

			// Kept in a field so isImportInProgress and cancelImport can see and stop the running
			// download.
			downloadTask = 
					new FileDownloadTask(result, outFile, new downloadFeedback());
			downloadTask.sslAllowAll(false);
			downloadTask.execute();
		}
	}

	private class downloadFeedback implements FileDownloadTask.DownloadFeedback {
		@Override
		public void onDownloadProgress(int currentBytes, int totalBytes) {
         updateNotification(
               getString(R.string.silp_data_project_download_progress),
               getPercent(currentBytes, totalBytes), false, false);
		}

		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onDownloadFinish(FileDownloadTask task,
				FileDownloadTask.DownloadResult result) {
			switch (result) {
			// The path and flag are written to AppProperties whether or not any receiver gets the
			// broadcast.
			case SUCCESS:				   
				AppProperties.getInstance().setSilpLastImportedProject(
						task.getOutputFile().getAbsolutePath());
				AppProperties.getInstance().setSilpLastImportedProjectIsUpdate(isUpdate);
				
				updateNotification(
						getString(R.string.silp_data_project_download_success),
						-1, true, true);
				broadcastDownloadedMsg(task.getOutputFile().getAbsolutePath());
				stopSelf();
				break;
			default:
				
				updateNotification(
						getString(R.string.silp_data_project_download_failed),
						-1, true, true);
				stopSelf();
				break;
			}
			// Clearing both references makes isImportInProgress report false and lets the next
			// addTask start fresh.
			projectCreatorTask = null;
			downloadTask =  null;
		}

		private int getPercent(int currentBytes, int totalBytes) {
			// Integer percent, for example 512 of 2048 bytes gives 25; the product is a long, so
			// it does not overflow.
			return (int) (currentBytes * 100L / totalBytes);
		}
	}

	public class LocalBinder extends Binder {
		public SilpDownloadService getService() {
			return SilpDownloadService.this;
		}
	}

	/*
	 * File names may come in the format filename1;filename2. Only the part
	 * before the first ';' is kept.
	 */
	public static String simplifyMlasPackageName(String fileName) {
		if(fileName.contains(";"))
			return fileName.split(";")[0];
		else
			return fileName;
	}

	private void clearNotification() {
		notificationManager.cancel(NOTIFICATION);
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered inside this app's process.
	 */
	private void broadcastDownloadedMsg(String uri) {
		Intent intent= new Intent(BROADCAST_MSG);
		intent.putExtra(SilpDownloadService.DOWNLOADED_PROJECT_URI, uri);
		intent.putExtra(SilpDownloadService.DOWNLOADED_PROJECT_IS_UPDATE_URI,isUpdate);
		LocalBroadcastManager.getInstance(SilpDownloadService.this)
		.sendBroadcast(intent);
	}
}
