/*
 * Loads a saved cache map on the IntentService worker thread. It opens FILENAME from the app's
 * private files and parses it with AudioCacheMap.read. It then registers the map with
 * AudioCacheService under that same name and reports the outcome as a local broadcast whose action
 * ends in LOADED, FILE_NOT_FOUND or ERROR, carrying the file name back.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a cache file from the app's files folder, registers its map with
 * {@link AudioCacheService#registerCacheMap} and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader()
	{
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
		String result = "LOADED";
		// FileNotFoundException is a subclass of IOException, so it must be caught first; this
		// lets a missing file be reported apart from one that is unreadable or malformed, which
		// read turns into IOException.
		try(InputStream in = openFileInput(cache_fname))
		{
			AudioCacheService.registerCacheMap(cache_fname, AudioCacheMap.read(in));
		}
		catch(FileNotFoundException e)
		{
			result = "FILE_NOT_FOUND";
		}
		catch(IOException e)
		{
			result = "ERROR";
		}
		Intent broadcast_intent = new Intent("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast." + result);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
		// MERGE_AND_DELETE is only echoed from the request to the broadcast, defaulting to false;
		// the loader itself never acts on it.
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}
}
