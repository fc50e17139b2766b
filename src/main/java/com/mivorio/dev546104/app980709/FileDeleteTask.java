/*
 * Paths go through doInBackground on a worker thread, and the single result reaches the callback,
 * if any, in onPostExecute.
 */
package com.mivorio.dev546104.app980709;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and reports on the main thread whether all were deleted
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface DeleteCallback {
		void onResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			final File file = new File(path);
			// A missing file counts as deleted; a failed delete clears success, but the loop still
			// tries the remaining paths.
			if (file.exists() && !file.delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onResult(success);
		}
	}
}
