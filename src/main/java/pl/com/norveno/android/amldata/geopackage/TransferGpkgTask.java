/*
 * Copies one GeoPackage file to another on a background thread, optionally removing the source
 * afterwards. doInBackground checks its two File arguments, copies the first to the second while
 * reporting clamped percentages, and then may delete the source and its -journal file. Callbacks
 * go to whichever handler was set last through the constructor or updateActivity, and a failed
 * copy yields null.
 */
package pl.com.norveno.android.amldata.geopackage;

import android.os.AsyncTask;

import java.io.File;
import java.io.IOException;

import pl.com.norveno.android.libs.commons.io.FileHelper;
import pl.com.norveno.android.libs.commons.io.StreamHelper;

public class TransferGpkgTask extends AsyncTask<File, Integer, File> implements UpdateHandlerInterface {
	
	private ImportGpkgTaskHandler handler;
	/**
	 * When true, the source and its -journal companion are deleted, but only after the copy
	 * finished without an IOException.
	 */
	private boolean deleteSource;
	
	public TransferGpkgTask(ImportGpkgTaskHandler context, boolean deleteSource) {
		handler = context;
		this.deleteSource = deleteSource;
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
	protected void onPostExecute(File result) {
		handler.onPostImport(result);
	}
	
	@Override
	protected File doInBackground(File... params) {
		validateIt(params);
		
		try {
			FileHelper.copyWithProgress(params[0], params[1], new StreamHelper.CopyProgress() {
				@Override
				public void publishProgress(long progress, Long total) {
					if (total == null) {
						TransferGpkgTask.this.publishProgress();
					} else {
						// E.g. 300 of 1200 bytes gives 25; results outside 0..100 are clamped.
						Integer value = Long.valueOf(progress * 100 / total).intValue();
						value = value < 0? 0: value;
						value = value > 100? 100: value;
						TransferGpkgTask.this.publishProgress(value);
					}
				}
			});
			if(deleteSource) {
				File sourceFile = params[0];
				if(sourceFile.exists()) {
					sourceFile.delete();
				}
				File journalFile = new File(sourceFile.getAbsolutePath() + "-journal");
				if(journalFile.exists()) {
					journalFile.delete();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return params[1];
	}
	
	@Override
	protected void onProgressUpdate(Integer... values) {
		handler.onImportUpdate(values);
	}

	/**
	 * Requires exactly two files: an existing regular source and a destination that does not exist
	 * yet. Otherwise it throws IllegalArgumentException on the background thread before any
	 * copying starts.
	 */
	private void validateIt(File[] files) {
		if(files == null || files.length != 2) {
			throw new IllegalArgumentException("Must provide 2 files - source and destination");
		}
		File sourceFile = files[0];
		File destFile = files[1];
		if(sourceFile.exists() && sourceFile.isFile() && !destFile.exists()) {
			return;
		} else {
			throw new IllegalArgumentException("Params invalid");
		}
	}
}
