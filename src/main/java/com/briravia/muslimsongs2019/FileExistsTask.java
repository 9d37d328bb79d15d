/*
 * Runs one File.exists check on an AsyncTask background thread and passes the answer to a
 * CacheCheckCallback.
 */
package com.briravia.muslimsongs2019;

import android.os.AsyncTask;

import java.io.File;

/**
 * Checks off the main thread whether a file exists, and hands the answer to its callback on the
 * main thread.
 */
public class FileExistsTask extends AsyncTask<String, Void, Boolean> {

	private final CacheCheckCallback callback;

	public FileExistsTask(CacheCheckCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		// Only the first path is checked, so execute must be given at least one path.
		return new File(paths[0]).exists();
	}

	@Override
	protected void onPostExecute(Boolean exists) {
		callback.onChecked(exists);
	}
}
