/*
 * AsyncTask that deletes each path on a background thread and hands one boolean to its callback.
 */
package com.norverex.kesayangankusamudracinta;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given paths off the main thread and reports on it whether all of them were deleted.
 */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean>
{
	private final FileDeleteCallback callback;

	FileDeleteTask(FileDeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean deleted = true;
		for(String path : paths)
		{
			// The delete runs before the &&, so every path is tried even after a failure; for
			// example, paths a, b, c where only b fails gives false with a and c deleted, and no
			// paths gives true.
			deleted = new File(path).delete() && deleted;
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(Boolean deleted)
	{
		callback.onResult(deleted);
	}
}
