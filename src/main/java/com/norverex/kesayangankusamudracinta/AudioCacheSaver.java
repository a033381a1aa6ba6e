/*
 * Persists a registered cache map on the worker thread. It goes foreground with a sync-icon
 * notification on the audio_cache channel, then looks up the map AudioCacheService holds under
 * FILENAME. It overwrites that private file with the map's JSON and broadcasts SAVED, or ERROR
 * when no map is registered or writing fails, with the file name attached.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that file in the app's files folder and broadcasts
 * SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver()
	{
		super("AudioCacheSaver");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		// Called before the lookup, so every request, including one that ends in ERROR, first puts
		// the service in the foreground under notification id 1.
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
		AudioCacheMap audio_cache_map = AudioCacheService.findCacheMap(cache_fname);
		String result = "ERROR";
		if(null != audio_cache_map)
		{
			// MODE_PRIVATE replaces the file's contents, so it holds only the newly written JSON.
			try(OutputStream out = openFileOutput(cache_fname, MODE_PRIVATE))
			{
				audio_cache_map.write(out);
				result = "SAVED";
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		Intent broadcast_intent = new Intent("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast." + result);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}
}
