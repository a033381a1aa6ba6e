/*
 * Marks one key as downloaded in a named cache file on the worker thread. It prefers the live map
 * registered with AudioCacheService, else reads the file, else starts an empty map at the
 * service's capacity. It then sets the flag and DOWNLOADED state, rewrites the whole file and
 * broadcasts the outcome with the request's extras.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a finished download in a cache file that is not the active one: marks KEY cached and
 * DOWNLOADED in AUDIO_CACHE_FILENAME (the registered map, else the file, else a new map), writes
 * the file and broadcasts SAVED or ERROR with the request's extras. Started as a foreground
 * service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater()
	{
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		startForeground(1, new NotificationCompat.Builder(this, "audio_cache").setSmallIcon(android.R.drawable.stat_notify_sync).build());
		// Any other action returns without a broadcast, after the service has already gone
		// foreground.
		if(!"com.norverex.kesayangankusamudracinta.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
		{
			return;
		}
		String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.KEY");
		String result = "SAVED";
		try
		{
			AudioCacheMap audio_cache_map = AudioCacheService.findCacheMap(cache_fname);
			if(null == audio_cache_map)
			{
				// Only a missing file falls back to a new map; a malformed one makes read throw
				// IOException, so the request ends in ERROR and the file is not rewritten.
				try(InputStream in = openFileInput(cache_fname))
				{
					audio_cache_map = AudioCacheMap.read(in);
				}
				catch(FileNotFoundException e)
				{
					// No delete listener is given, so evictions triggered by the setters below
					// delete flagged files without notice.
					audio_cache_map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
				}
			}
			// setFlag adds an unknown key before setState runs, so a listener on a registered map
			// already sees the flag as true when DOWNLOADED is reported.
			audio_cache_map.setFlag(key, true);
			audio_cache_map.setState(key, CacheItem.CacheItemState.DOWNLOADED);
			try(OutputStream out = openFileOutput(cache_fname, MODE_PRIVATE))
			{
				audio_cache_map.write(out);
			}
		}
		catch(IOException e)
		{
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast_intent = new Intent("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast." + result);
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		// All request extras are copied, so receivers get KEY and AUDIO_CACHE_FILENAME back to
		// match the result.
		broadcast_intent.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast_intent);
	}
}
