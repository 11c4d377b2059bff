/*
 * Copies the content behind a Uri to a fixed destination file on a background thread, reporting
 * progress to an ImportGpkgTaskHandler. Only the first Uri is used. The handler supplies the
 * ContentResolver and receives the pre-import, progress and post-import callbacks, with null as
 * the result when copying fails.
 */
package pl.com.norveno.android.amldata.geopackage;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.filepicker.FilePickerHelper;
import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.io.StreamHelper;

public class CopyGpkgTask extends AsyncTask<Uri, Integer, File> implements UpdateHandlerInterface {
		private ImportGpkgTaskHandler handler;
		private final File extDstFile;
		
		public CopyGpkgTask(ImportGpkgTaskHandler context, File extDstFile) {
			updateActivity(context);
			this.extDstFile = extDstFile;
		}
		
		@Override
		public void updateActivity(ImportGpkgTaskHandler context) {
			handler = context;
		}
		
		@Override
		protected void onPreExecute() {
			handler.onPreImport();
		}
		
		@Override
		protected File doInBackground(Uri... params) {
			try {
				// The total size comes from FilePickerHelper; when the callback gets a null total,
				// publishProgress is called with no values, so onImportUpdate receives an empty
				// array.
				FileHelper.copyWithProgress(handler.getContentResolver(), params[0], extDstFile, FilePickerHelper.getFileSize(handler.getContentResolver(), params[0]), new StreamHelper.CopyProgress() {
					@Override
					public void publishProgress(long progress, Long total) {
						if (total == null) {
							CopyGpkgTask.this.publishProgress();
						} else {
							// E.g. 512 of 2048 bytes gives 25; results are clamped to 0..100.
							Integer value = Long.valueOf(progress * 100 / total).intValue();
							value = value < 0? 0: value;
							value = value > 100? 100: value;
							CopyGpkgTask.this.publishProgress(value);
						}
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}
			return extDstFile;
		}

		@Override
		protected void onPostExecute(File result) {
			handler.onPostImport(result);
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			handler.onImportUpdate(values);
		}
	}
