/*
 * Runs an Android service that tracks cached audio downloads in an AudioCacheMap keyed by URL, and
 * drives the FileDownloader, AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater services
 * through intents. Their replies come back as local broadcasts to the four inner receivers
 * registered in onCreate, and the service sends its own results as local broadcasts. The active
 * map is held in cache and is tied to currentFileName, while the static cache_maps registry hands
 * maps to the saver and loader by file name. The queuedUrls set and activeDownloadCount decide
 * when the service stays in the foreground, and lastChangeTime against lastSaveTime decides
 * whether a save is due. onCreate must run before any broadcast helper, because it sets
 * broadcastManager.
 */
package com.norverex.kesayangankusamudracinta;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages access to cached audio files.  In addition to the usual caching service
 * features, it can save the {@link AudioCacheMap} to a file, which can later be loaded to
 * restore the cache state.
 */
public class AudioCacheService extends Service implements CacheStatusSource
{
	/**
	 * Fixed capacity given to every AudioCacheMap built in this class: the field initializer,
	 * onCreate and activateFile.
	 */
	static int getCapacity()
	{
		return 1024;
	}

	/**
	 * Records a finished download in a cache file that is not the active one, by starting
	 * AudioCacheUpdater with a SET_DOWNLOADED action. It returns without starting anything when
	 * the file name, URL or path is null or empty.
	 */
	private static void startUpdater(AudioCacheService cache_service, String audio_cache_filename, String from_uri, String to_path, Intent download_intent)
	{
		if(null == audio_cache_filename
			|| audio_cache_filename.isEmpty()
			|| null == from_uri
			|| from_uri.isEmpty()
			|| null == to_path
			|| to_path.isEmpty()
		)
		{
			return;
		}
		Intent update_intent = new Intent("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.action.SET_DOWNLOADED", null, cache_service.getApplicationContext(), AudioCacheUpdater.class);
		if(null != download_intent)
		{
			// Copies every extra from the downloader's broadcast, such as AUTOPLAY and
			// AUTOPLAY_INTENT. The three puts that follow come after this copy, so their values
			// replace any extras of the same name.
			update_intent.putExtras(download_intent.getExtras());
		}
		update_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.AUDIO_CACHE_FILENAME", audio_cache_filename); // might have overwritten this -- re-assign
		update_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.KEY", from_uri);
		update_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.PATH", to_path);
		// On API 26 and later ContextCompat starts this as a foreground service, which then has to
		// call startForeground itself. On older versions it falls back to a plain startService.
		ContextCompat.startForegroundService(cache_service, update_intent);
	}

	/**
	 * Keeps the static name-to-map registry. It ignores a null or empty name, creates the
	 * ConcurrentHashMap on first use, stores a non-null map and removes the entry when the map is
	 * null. The registry is static, so entries outlive any one service instance.
	 */
	public static void registerCacheMap(String cache_fname, AudioCacheMap audio_cache_map)
	{
		if(null != cache_fname && cache_fname.length() > 0)
		{
			// creates map if necessary
			if(null == cache_maps)
			{
				cache_maps = new ConcurrentHashMap<String, AudioCacheMap>();
			}
			if(null != cache_maps)
			{
				if(null != audio_cache_map)
				{
					cache_maps.put(cache_fname, audio_cache_map);
				}
				else
				{
					cache_maps.remove(cache_fname);
				}
			}
		}
	}

	/**
	 * Returns null for a null or empty name, before anything has been registered, or when the name
	 * has no entry.
	 */
	public static AudioCacheMap findCacheMap(String cache_fname)
	{
		// does not create map since there may be no save location
		AudioCacheMap audio_cache_map = null;
		if(null != cache_fname && cache_fname.length() > 0)
		{
			if(null != cache_maps)
			{
				audio_cache_map = cache_maps.get(cache_fname);
			}
		}
		return audio_cache_map;
	}

	/**
	 * Stores the boolean key "notfound_" followed by the file name in the private
	 * "AudioCacheService" preferences. For example, "a.cache" gives the key "notfound_a.cache".
	 * mergeCacheFile reads the same key and skips files marked this way. apply() writes the value
	 * in the background.
	 */
	private static void markFileNotFound(Context context, String audio_cache_filename)
	{
		if(null != audio_cache_filename && audio_cache_filename.length() > 0)
		{
			// remembers that this file was not found on disk
			SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(null != prefs)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if(null != editor)
				{
					editor.putBoolean("notfound_" + audio_cache_filename, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Starts AudioCacheSaver for the named file after registering the map under that name. A
	 * second save of the same file is refused while savingFileName still holds it, and the saver
	 * receiver clears it on SAVED, CANCELLED or ERROR. Null or empty names and a null map are
	 * ignored.
	 */
	private void startSaver(String cache_fname, AudioCacheMap audio_cache_map)
	{
		// saves cache map to disk
		if(null != cache_fname && cache_fname.length() > 0 && null != audio_cache_map)
		{
			// don't start another service if already saving to the same filename
			if(!cache_fname.equals(savingFileName))
			{
				Intent save_intent = new Intent(this, AudioCacheSaver.class);
				// map is passed by static reference
				registerCacheMap(cache_fname, audio_cache_map);
				save_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
				savingFileName = cache_fname;
				// The start time is taken before the saver runs. The SAVED handler copies it into
				// lastSaveTime, so changes stamped after this moment still count as unsaved.
				savingStartTime = System.currentTimeMillis();
				ContextCompat.startForegroundService(this, save_intent);
			}
		}
	}

	/**
	 * Makes cache_fname the current file. With no registered map it replaces cache with a new
	 * empty map, without merging the old one, then registers it and starts a load. The LOADED
	 * handler then calls this again with overwrite_existing true, and whatever map is registered
	 * under the name at that point becomes cache. When that map is a different object, the current
	 * entries are merged into it.
	 */
	private void activateFile(String cache_fname, boolean overwrite_existing)
	{
		AudioCacheMap audio_cache_map = findCacheMap(cache_fname);
		if(null == audio_cache_map)
		{
			// no map in memory for this file: start with an empty one and load it from disk
			audio_cache_map = cache = new AudioCacheMap(getCapacity(), mapDeleteListener);
			cache.statusListener = itemStatusListener;
			registerCacheMap(cache_fname, audio_cache_map);
			startLoader(cache_fname);
		}
		else
		{
			// map already in memory: take it over, optionally merging the current one into it
			audio_cache_map.deleteListener = mapDeleteListener;
			audio_cache_map.statusListener = itemStatusListener;
			// Merges only when asked, when a current map exists and when it is not the same
			// object, so a map is never merged into itself.
			if(overwrite_existing && null != cache && audio_cache_map != cache)
			{
				audio_cache_map.mergeFrom(cache);
			}
			cache = audio_cache_map;
		}
		// Set last, after cache has been switched. The receivers compare each incoming
		// AUDIO_CACHE_FILENAME with this value to decide active_cache.
		currentFileName = cache_fname;
	}

	/**
	 * Handles a merge-and-delete load. It returns false, doing nothing, for an empty name or the
	 * current file name. Otherwise it finds the map registered for the name and merges the current
	 * cache into it. That map then becomes cache under currentFileName. The old file is deleted
	 * from disk, marked not found and dropped from the registry, and the method returns true. When
	 * no map is registered under the name, it returns false.
	 */
	private static boolean unloadCacheMap(AudioCacheService service, String cache_fname)
	{
		// merges with current service cache and removes map from memory cache
		boolean removed = false;
		if(null != cache_fname && cache_fname.length() > 0 && !cache_fname.equals(service.currentFileName))
		{
			AudioCacheMap old_cache_map = findCacheMap(cache_fname);
			if(null != old_cache_map)
			{
				old_cache_map.deleteListener = service.mapDeleteListener;
				old_cache_map.statusListener = service.itemStatusListener;
				if(old_cache_map != service.cache && null != service.cache)
				{
					old_cache_map.mergeFrom(service.cache);
				}
				service.cache = old_cache_map;
				// Re-registers so that findCacheMap(currentFileName) returns the merged map rather
				// than the one it replaced.
				registerCacheMap(service.currentFileName, service.cache);
				// deletes the old cache file after merging
				File old_cache_file = service.getFileStreamPath(cache_fname);
				String old_cache_path = old_cache_file.getAbsolutePath();
				if(old_cache_file.exists())
				{
					// The delete result is ignored here, so a failed delete is not reported.
					FileDeleteTask f_task = new FileDeleteTask(
						new FileDeleteCallback()
						{
							@Override
							public void onResult(boolean deleted)
							{
							}
						}
					);
					f_task.execute(new String[]{old_cache_path});
				}
				// The marker is written even when no file existed on disk, so later mergeCacheFile
				// calls for this name start no loader.
				AudioCacheService.markFileNotFound(service, cache_fname);
				if(null != cache_fname && cache_fname.length() > 0)
				{
					if(null != cache_maps)
					{
						cache_maps.remove(cache_fname);
					}
				}
				removed = true;
			}
		}
		return removed;
	}

	/**
	 * Saves the current file only when a status change is newer than the last acknowledged save.
	 * It runs when the last download slot is released and in onDestroy. startSaver ignores an
	 * empty currentFileName.
	 */
	private void saveIfChanged()
	{
		if(hasUnsavedChanges())
		{
			startSaver(currentFileName, cache);
		}
	}

	/**
	 * Reports that enqueueDownload found a usable cached file, so listeners receive the path
	 * without a download taking place.
	 */
	private void broadcastAlreadyCached(String from_uri, String to_path)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.ALREADY_IN_CACHE");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Both times are in milliseconds and start at 0, so a new service has nothing to save until a
	 * status change. Example: a change at 1000 and a save started at 1200 give false once the save
	 * is acknowledged; another change at 1300 makes it true again.
	 */
	private boolean hasUnsavedChanges()
	{
		return lastChangeTime > lastSaveTime;
	}

	/**
	 * Name of the file whose map is in cache. The empty string means no file has been chosen yet.
	 */
	private String currentFileName = "";
	/**
	 * A file to load once the save in progress ends. The saver receiver starts it and clears it,
	 * and startLoader clears it when it starts that same file itself.
	 */
	private String pendingFileName = "";
	/**
	 * Name of the file a saver is writing. It is null until onCreate sets it to the empty string,
	 * and the empty string means no save is running.
	 */
	private String savingFileName;
	/**
	 * Name of the file a loader is reading, used the same way as savingFileName. Merge-and-delete
	 * loads do not set it.
	 */
	private String loadingFileName;

	/**
	 * Starts a loader for the cache file, unless one is already loading the same file.
	 *
	 * @param cache_fname Name of the cache file to load
	 */
	final void startLoader(String cache_fname)
	{
		// loads cache map from disk
		if(null != cache_fname && cache_fname.length() > 0)
		{
			// Suppresses a second load of a file that is already loading. The loader receiver
			// clears loadingFileName on LOADED for the current file and on CANCELLED,
			// FILE_NOT_FOUND and ERROR.
			if(!cache_fname.equals(loadingFileName))
			{
				Intent load_intent = new Intent(this, AudioCacheLoader.class);
				load_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
				loadingFileName = cache_fname;
				startService(load_intent);
				// if already pending, cancel
				if(cache_fname.equals(pendingFileName))
				{
					pendingFileName = "";
				}
			}
		}
	}

	/**
	 * Broadcast an event to indicate that a cache file has been loaded.
	 *
	 * @param cache_fname The name of the file just loaded
	 */
	final void broadcastLoaded(String cache_fname)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.LOADED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Broadcast an event to indicate that a file save or load has been cancelled.
	 *
	 * @param cache_fname The name of the file requested
	 */
	final void broadcastCancelled(String cache_fname)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.CANCELLED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Broadcasts a status change for an item and forwards it to the status listener.
	 */
	private CacheStatusListener itemStatusListener = new CacheStatusListener()
	{
		@Override
		public void onStatusChanged(String from_url, CacheItem.CacheItemState state)
		{
			// Stamps the change time so that hasUnsavedChanges turns true and the next
			// saveIfChanged writes the map. This listener is attached to the map in onCreate,
			// activateFile and unloadCacheMap.
			lastChangeTime = System.currentTimeMillis();

			Intent broadcast_intent = new Intent();
			broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.STATUS_CHANGE");
			broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
			// The state is sent as its enum constant name, so receivers get a plain string.
			broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.STATUS", state.name());
			broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILE", from_url);
			broadcastManager.sendBroadcast(broadcast_intent);

			if(null != statusListener)
			{
				// The forwarded callback is optional and is set through setStatusListener from the
				// CacheStatusSource interface.
				statusListener.onStatusChanged(from_url, state);
			}
		}
	};

	/**
	 * Receives forwarded status changes.
	 */
	private CacheStatusListener statusListener;

	@Override
	public final void setStatusListener(CacheStatusListener listener)
	{
		statusListener = listener;
	}

	/**
	 * This setter and the three after it forward to the active map. They do nothing once onDestroy
	 * has set cache to null.
	 */
	public final void setItem(String key, int value)
	{
		if(null != cache)
		{
			cache.setItem(key, value);
		}
	}

	public final void setItem(String key, int value, CacheItem.CacheItemState state)
	{
		if(null != cache)
		{
			cache.setItem(key, value, state);
		}
	}

	public final void setState(String key, CacheItem.CacheItemState state)
	{
		if(null != cache)
		{
			cache.setState(key, state);
		}
	}

	public final void setFlag(String key, boolean flag)
	{
		if(null != cache)
		{
			cache.setFlag(key, flag);
		}
	}

	/**
	 * Queue a download of @param url, optionally overwriting an existing cached file and
	 * optionally autoplaying it when ready.
	 *
	 * @param url Adds file to the download queue
	 * @param overwrite Download even if the file is already cached
	 * @param autoplay Autoplay the file once downloaded
	 * @param intent Intent sent to start the autoplay
	 * @return true if the file is queued or already cached
	 */
	public final boolean enqueueDownload(String url, boolean overwrite, boolean autoplay, PendingIntent intent)
	{
		boolean enqueued = false;
		// A URL that is already queued takes no foreground slot and starts no second download, so
		// activeDownloadCount keeps matching the queued downloads.
		if(isQueued(url))
		{
			// claim success because the request is in the queue
			enqueued = true;
		}
		else
		{
			// keeps service in memory while it downloads; given back below if nothing is queued
			showForegroundNotification(getNotificationBuilder().setContentText("").build());

			if(null != cache && null != url && url.length() > 0)
			{
				// overwrite skips this check. A tracked entry whose file has gone from disk falls
				// through and is downloaded again.
				if(!overwrite && cache.isInCache(url))
				{
					// file is already in the cache, so just return it if it still exists
					String cached_filepath = cache.getCachedPath(url);
					boolean file_exist = (new File(cached_filepath)).exists();
					if(file_exist)
					{
						cache.setState(url, CacheItem.CacheItemState.READY);
						broadcastAlreadyCached(url, cached_filepath);
						enqueued = true; // success!
					}
				}
				if(!enqueued)
				{
					// Without a network, enqueued stays false and nothing is queued, so the slot
					// taken above is given back below.
					boolean isAvailable = NetworkChecker.isAvailable();
					if(isAvailable)
					{
						cache.setState(url, CacheItem.CacheItemState.QUEUED);
						// Creates the cache directory before the downloader writes into it. The
						// result is ignored, and a directory that already exists is fine.
						new File(cache.getDirectory()).mkdirs();
						// The map records a temporary path, while the downloader is given the
						// final cached path as TO_PATH.
						String temp_filepath = cache.createTempPath(url);
						cache.setTempPath(url, temp_filepath);
						Intent download_intent = new Intent(this, FileDownloader.class);
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI", url);
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH", cache.getCachedPath(url));
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.ACCEPT_HEADER", "audio/*");
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY", autoplay);
						// Tags the download with the file active now. If another file becomes
						// active before the download ends, the DOWNLOADED broadcast no longer
						// matches currentFileName and the updater records it instead.
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.AUDIO_CACHE_FILENAME", currentFileName);
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TIMESTAMP", System.currentTimeMillis());
						if(null != intent)
						{
							download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY_INTENT", intent);
						}
						// The downloader is always told not to overwrite. The overwrite argument
						// only controls the cache check above.
						download_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.OVERWRITE", false);
						ArrayList<String> unacceptable_mime_types = new ArrayList<String>();
						unacceptable_mime_types.add("text/html");
						download_intent.putStringArrayListExtra("com.norverex.kesayangankusamudracinta.extra.UNACCEPTABLE_MIME_TYPES", unacceptable_mime_types);
						startService(download_intent);
						// Marked after the start, so the isQueued check below sees the URL and
						// keeps the slot. The slot is released later by a downloader or updater
						// broadcast.
						markQueued(url);
						enqueued = true;
					}
				}
			}
			// Every path through this branch either leaves the URL queued or releases the slot
			// once, which balances the increment made by showForegroundNotification. For example,
			// an already-cached file, a missing network or a null URL each end here with a
			// release.
			if(!isQueued(url))
			{
				releaseDownloadSlot(this);
			}
		}
		return enqueued;
	}

	/**
	 * Download a file without overwriting and without autoplay.
	 *
	 * @param url URL to download
	 * @return true if the file is queued or already cached
	 */
	public final boolean download(String url)
	{
		return enqueueDownload(url, false, false, null);
	}

	/**
	 * Delete the cached file for @param url and reset its state.
	 *
	 * @param url Key into the cache file map
	 * @return boolean indicating whether the item was in the cache and the delete was handled.
	 */
	public final boolean deleteItem(String url)
	{
		boolean scheduled = false;
		// Nothing is done, and false is returned, when there is no active map, the URL is empty or
		// NetworkChecker reports no network.
		if(null != cache && null != url && url.length() > 0 && NetworkChecker.isAvailable())
		{
			if(cache.isInCache(url))
			{
				final String path = cache.getCachedPath(url);
				if(null != path && path.length() > 0)
				{
					if((new File(path)).exists())
					{
						// The map is updated only in the callback, once FileDeleteTask reports the
						// result. A success resets the entry and broadcasts DELETED, and a failure
						// broadcasts an error message that includes the path.
						FileDeleteTask f_task = new FileDeleteTask(
							new FileDeleteCallback()
							{
								@Override
								public void onResult(boolean deleted)
								{
									if(deleted)
									{
										cache.setFlag(url, false);
										cache.setState(url, CacheItem.CacheItemState.READY);
										broadcastDeleted(url, path);
									}
									else
									{
										broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
									}
								}
							}
						);
						f_task.execute(new String[]{path});
					}
					else
					{
						// With no file on disk the entry is reset straight away and no DELETED
						// broadcast is sent.
						cache.setFlag(url, false);
						cache.setState(url, CacheItem.CacheItemState.READY);
					}
				}
				// This is true whenever the URL is in the cache, even when the cached path is
				// empty and nothing was changed.
				scheduled = true;
			}
		}
		return scheduled;
	}

	/**
	 * Return map value even if not cached
	 *
	 * @param key Key into the cache map
	 * @return the item for the key
	 */
	public final CacheItem getCacheItem(String key)
	{
		// When there is no active map, getCacheItem returns CacheItem.empty(), and the getters
		// below return false or the empty string.
		return (null != cache) ? cache.getItem(key) : CacheItem.empty();
	}

	/**
	 * Return true if the key is in the tracking map, but is not necessarily cached successfully
	 *
	 * @param key Key into the cache map
	 * @return whether the key is tracked
	 */
	public final boolean isTracked(String key)
	{
		return (null != cache) ? cache.isTracked(key) : false;
	}

	/**
	 * Returns true if the key is in the tracking map, and the cache file exists and is ready
	 *
	 * @param key Key into the cache map
	 * @return whether the key is cached
	 */
	public final boolean isInCache(String key)
	{
		return (null != cache) ? cache.isInCache(key) : false;
	}

	/**
	 * Returns the cached path if in the tracking map
	 *
	 * @param key Key into the cache map
	 * @return the cached path
	 */
	public final String getCachedPath(String key)
	{
		return (null != cache) ? cache.getCachedPath(key) : "";
	}

	/**
	 * Returns the cache filename if in the tracking map
	 *
	 * @param key Key into the cache map
	 * @return the cache filename
	 */
	public final String getCacheFileName(String key)
	{
		return (null != cache) ? cache.getCacheFileName(key) : "";
	}

	/**
	 * Broadcast an event to indicate that a file download has completed.
	 *
	 * @param from_uri Remote URL the file was downloaded from
	 * @param to_path Local filesystem path where the file was downloaded
	 *
	 */
	final void broadcastDownloaded(String from_uri, String to_path)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.DOWNLOADED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Broadcast an event to indicate that a file download has been deleted.
	 *
	 * @param from_uri Remote URL the file was downloaded from
	 * @param to_path Local filesystem path where the file was downloaded
	 */
	final void broadcastDeleted(String from_uri, String to_path)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.DELETED");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI", from_uri);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH", to_path);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Broadcast that an unknown error has occurred.
	 */
	final void broadcastError()
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILE", "");
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Starts a loader that merges the given cache file into the current one and deletes it,
	 * unless the file is known to be missing or is the current file.
	 *
	 * @param cache_fname Name of the cache file to merge
	 */
	public final void mergeCacheFile(String cache_fname)
	{
		// cache_fname must not be null, and an empty name is ignored.
		if(cache_fname.length() > 0)
		{
			boolean not_found = false;
			SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if(null != prefs)
			{
				// The marker is set by markFileNotFound, either after a merge load found no file
				// or after a merge-and-delete succeeded.
				not_found = prefs.getBoolean("notfound_" + cache_fname, false);
			}
			if(!not_found && !cache_fname.equals(currentFileName))
			{
				Intent load_intent = new Intent(this, AudioCacheLoader.class);
				load_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
				// The MERGE_AND_DELETE flag comes back in the loader's broadcasts and selects the
				// hidden-load paths in AudioCacheLoaderReceiver. loadingFileName is not set, so
				// these loads neither block startLoader nor are blocked by it.
				load_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.MERGE_AND_DELETE", true);
				startService(load_intent);
			}
		}
	}

	/**
	 * Broadcast an error with a particular message.
	 *
	 * @param from_uri Remote URL the file was downloaded from
	 * @param error_msg A particular error message
	 */
	final void broadcastErrorMessage(String from_uri, String error_msg)
	{
		Intent broadcast_intent = new Intent();
		broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.ERROR");
		broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.ERROR_MESSAGE", error_msg);
		broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILE", from_uri);
		broadcastManager.sendBroadcast(broadcast_intent);
	}

	/**
	 * Saves the current map under the given name whether or not anything changed. startSaver still
	 * refuses a file that is already being saved.
	 */
	private void saveCache(String cache_fname)
	{
		startSaver(cache_fname, cache);
	}

	/**
	 * URLs with a download in flight. The set is null whenever it is empty, so isQueued has to
	 * handle null.
	 */
	private Set<String> queuedUrls;

	final boolean isQueued(String from_url)
	{
		return (null != queuedUrls && null != from_url && queuedUrls.contains(from_url));
	}

	private void markQueued(String from_url)
	{
		if(null == queuedUrls)
		{
			queuedUrls = new ArraySet<String>();
		}
		queuedUrls.add(from_url);
	}

	/**
	 * Removes the URL and resets the set to null once it is empty.
	 */
	private static void removeQueuedUrl(AudioCacheService parent, String from_url)
	{
		if(null != parent.queuedUrls)
		{
			parent.queuedUrls.remove(from_url);
			if(parent.queuedUrls.isEmpty())
			{
				parent.queuedUrls = null;
			}
		}
	}

	/**
	 * Gives back one foreground slot. When the count reaches zero or less, it is set to 0, changes
	 * are saved and the service leaves the foreground, removing the notification. For example, two
	 * downloads give a count of 2: the first finish leaves 1, and the second gives 0 and triggers
	 * the save.
	 */
	private static void releaseDownloadSlot(AudioCacheService parent)
	{
		parent.activeDownloadCount--;
		if(parent.activeDownloadCount <= 0)
		{
			parent.activeDownloadCount = 0;
			parent.saveIfChanged();
			parent.stopForeground(true);
		}
	}

	/**
	 * Returns the text after the last '/', or after the last '\\' when there is no '/', and the
	 * whole string when there is neither. For example, "/data/x/song.mp3" gives "song.mp3", and
	 * null gives "".
	 */
	private static String fileNameOf(String path)
	{
		if(null == path)
		{
			return "";
		}
		int separator = path.lastIndexOf('/');
		if(separator < 0)
		{
			separator = path.lastIndexOf('\\');
		}
		if(separator >= 0)
		{
			path = path.substring(separator + 1);
		}
		return path;
	}

	private void showForegroundNotification(Notification notification)
	{
		// Each call takes one slot. startForeground with the same id replaces the notification, so
		// a single notification is shown however many downloads are running.
		activeDownloadCount++;
		final int id = R.id.audio_download_notification;
		startForeground(id, notification);
	}

	/**
	 * Only QUEUED or DOWNLOADING items are cancelled. The state and the queue are not changed
	 * here, because the downloader's CANCELLED broadcast updates both through
	 * FileDownloaderReceiver.
	 */
	public final void cancelDownload(final String from_uri)
	{
		if(null != cache && null != from_uri && from_uri.length() > 0)
		{
			CacheItem.CacheItemState state = cache.getState(from_uri);
			if(state == CacheItem.CacheItemState.QUEUED || state == CacheItem.CacheItemState.DOWNLOADING)
			{
				Intent intent = new Intent("com.norverex.kesayangankusamudracinta.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI", from_uri);
				intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TIMESTAMP", System.currentTimeMillis());
				intent.putExtra("com.norverex.kesayangankusamudracinta.extra.AUDIO_CACHE_FILENAME", currentFileName);
				startService(intent);
			}
		}
	}

	public final String getCacheDirectory()
	{
		return (null != cache) ? cache.getDirectory() : "";
	}

	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.AUDIO_CACHE_FILENAME");
			// active_cache is true only when the broadcast names the current file. Each branch
			// below acts when the URL is non-empty and either the file is active or the current
			// map tracks the URL.
			boolean active_cache = (null != cache_fname && cache_fname.equals(currentFileName));

			if("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.DOWNLOADING".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
				if(null != from_url && from_url.length() > 0 && (active_cache || cache.isTracked(from_url)))
				{
					String to_path = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH");
					cache.setState(from_url, CacheItem.CacheItemState.DOWNLOADING);
					// Marks the URL as queued, so the DOWNLOADED, CANCELLED and ERROR branches
					// treat it as an in-flight download.
					markQueued(from_url);
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.DOWNLOADING");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI", from_url);
					broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH", to_path);
					broadcastManager.sendBroadcast(broadcast_intent);
				}
			}

			if("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.DOWNLOADED".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
				if(null != from_url && from_url.length() > 0 && (active_cache || cache.isTracked(from_url)))
				{
					final String to_path = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH");
					// Sets the flag before the state, so a listener reacting to DOWNLOADED sees
					// the flag already set.
					cache.setFlag(from_url, true);
					cache.setState(from_url, CacheItem.CacheItemState.DOWNLOADED);
					boolean autoplay = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplay_intent = intent.getParcelableExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY_INTENT");
						if(null != autoplay_intent)
						{
							try
							{
								// A cancelled PendingIntent is ignored. Nothing plays, and the
								// download is still recorded and broadcast.
								autoplay_intent.send();
							}
							catch(PendingIntent.CanceledException canceledException)
							{
							}
						}
					}
					// Worked out before removeQueuedUrl, because removing the URL changes what
					// isQueued returns.
					boolean completed = active_cache || isQueued(from_url);
					removeQueuedUrl(AudioCacheService.this, from_url);
					broadcastDownloaded(from_url, to_path);
					if(completed)
					{
						releaseDownloadSlot(AudioCacheService.this);
					}
				}
				// This runs whether or not the branch above handled the URL. startUpdater returns
				// early if the file name, URL or path is empty.
				if(!active_cache)
				{
					// not from the current file: the updater records the download in its cache file
					String to_path = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH");
					startUpdater(AudioCacheService.this, cache_fname, from_url, to_path, intent);
				}
			}
			else if("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
				if(null != from_url && from_url.length() > 0 && (active_cache || cache.isTracked(from_url)))
				{
					long progress = intent.getLongExtra("com.norverex.kesayangankusamudracinta.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.norverex.kesayangankusamudracinta.extra.TOTAL_BYTES", 0);
					String to_path = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.TO_PATH");
					String file = (null != to_path) ? fileNameOf(to_path) : "";
					// The byte counts are narrowed to int for the progress bar, so counts above
					// 2147483647 wrap. A missing TOTAL_BYTES gives a maximum of 0.
					Notification dl_notification = getNotificationBuilder().setContentText(file).setProgress((int)total, (int)progress, false).build();
					// Uses the foreground notification's id, so the progress updates that
					// notification in place.
					notificationManager.notify(R.id.audio_download_notification, dl_notification);
				}
			}
			else if("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
				if(null != from_url && from_url.length() > 0 && (active_cache || cache.isTracked(from_url)))
				{
					cache.setState(from_url, CacheItem.CacheItemState.CANCELLED);
					// The slot is released only for the active file or a URL that is still queued,
					// which avoids releasing it twice.
					boolean cancelled = active_cache || isQueued(from_url);
					if(cancelled)
					{
						removeQueuedUrl(AudioCacheService.this, from_url);
						releaseDownloadSlot(AudioCacheService.this);
					}
				}
				else if(isQueued(from_url))
				{
					removeQueuedUrl(AudioCacheService.this, from_url);
					releaseDownloadSlot(AudioCacheService.this);
				}
			}
			else if("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.ERROR".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
				if(null != from_url && from_url.length() > 0 && (active_cache || cache.isTracked(from_url)))
				{
					cache.setState(from_url, CacheItem.CacheItemState.ERROR);
					// send specific error
					final String error_from = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.ERROR_MESSAGE");
					if(null != error_from && error_from.length() > 0)
					{
						Intent broadcast_intent = new Intent();
						broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.ERROR");
						broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILE", error_from);
						broadcastManager.sendBroadcast(broadcast_intent);
					}
					else
					{
						broadcastError();
					}
					// This follows the same release rule as the cancel branch.
					boolean cancelled = active_cache || isQueued(from_url);
					if(cancelled)
					{
						removeQueuedUrl(AudioCacheService.this, from_url);
						releaseDownloadSlot(AudioCacheService.this);
					}
				}
				else if(isQueued(from_url))
				{
					removeQueuedUrl(AudioCacheService.this, from_url);
					releaseDownloadSlot(AudioCacheService.this);
				}
			}

		}
	}

	/**
	 * Every outcome is acted on only when it names the file in savingFileName, so stale replies
	 * are ignored. Each outcome clears savingFileName and starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast.SAVED".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				if(null != cache_fname && cache_fname.equals(savingFileName))
				{
					// The time the save started, so changes made while it ran are saved again.
					lastSaveTime = savingStartTime;
					Intent broadcast_intent = new Intent();
					broadcast_intent.setAction("com.norverex.kesayangankusamudracinta.AudioCache.broadcast.SAVED");
					broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast_intent.putExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME", cache_fname);
					broadcastManager.sendBroadcast(broadcast_intent);
					// Clearing the name lets startSaver start a new save of this file.
					savingFileName = "";
					if(null != pendingFileName && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast.CANCELLED".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				if(null != cache_fname && cache_fname.equals(savingFileName))
				{
					broadcastCancelled(cache_fname);
					savingFileName = "";
					if(null != pendingFileName && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast.ERROR".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				if(null != cache_fname && cache_fname.equals(savingFileName))
				{
					broadcastError();
					savingFileName = "";
					if(null != pendingFileName && pendingFileName.length() > 0)
					{
						startLoader(pendingFileName);
						pendingFileName = "";
					}
				}
			}
		}
	}

	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.LOADED".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				if(null != cache_fname && cache_fname.length() > 0)
				{
					// A merge-and-delete load comes from mergeCacheFile and is handled by
					// unloadCacheMap instead of becoming the active file.
					boolean hidden_load = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.MERGE_AND_DELETE", false);
					if(hidden_load)
					{
						// swaps in the loaded map, merged with the current one
						boolean unloaded = unloadCacheMap(AudioCacheService.this, cache_fname);
						if(unloaded)
						{
							lastChangeTime = System.currentTimeMillis(); // triggers save
							broadcastLoaded(cache_fname);
						}
					}
					else
					{
						// A load that finishes for a file which is no longer current is ignored.
						if(cache_fname.equals(currentFileName))
						{
							// swaps in the loaded cache map and merges the current one into it
							activateFile(cache_fname, true);
							if(cache_fname.equals(pendingFileName))
							{
								pendingFileName = "";
							}
							// Stamped so that the merged map counts as unsaved and the next
							// saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(cache_fname);
							loadingFileName = "";
						}
					}
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.CANCELLED".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				// Only a cancel for the file being loaded is reported.
				if(null != cache_fname && cache_fname.equals(loadingFileName))
				{
					broadcastCancelled(cache_fname);
					loadingFileName = "";
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				boolean hidden_load = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.MERGE_AND_DELETE", false);
				// A missing file in a merge load is only marked, so mergeCacheFile does not retry
				// it. No error is broadcast.
				if(hidden_load)
				{
					markFileNotFound(AudioCacheService.this, cache_fname);
				}
				else if(null != cache_fname && cache_fname.equals(loadingFileName))
				{
					broadcastError();
					loadingFileName = "";
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.ERROR".equals(action))
			{
				final String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
				boolean hidden_load = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.MERGE_AND_DELETE", false);
				// Errors in merge loads are not broadcast.
				if(!hidden_load)
				{
					if(null != cache_fname && cache_fname.equals(loadingFileName))
					{
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles replies from AudioCacheUpdater after it records a download in a cache file that is
	 * not the active one.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast.SAVED".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.KEY");
				if(null != from_url && from_url.length() > 0)
				{
					final String to_path = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY", false);
					if(autoplay)
					{
						PendingIntent autoplay_intent = intent.getParcelableExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY_INTENT");
						if(null != autoplay_intent)
						{
							try
							{
								autoplay_intent.send();
							}
							catch(PendingIntent.CanceledException canceledException)
							{
							}
						}
					}
					// If the downloader receiver skipped this URL, it is still queued, and its
					// slot is released here. Otherwise that receiver already released the slot,
					// and only the DOWNLOADED broadcast is repeated.
					boolean completed = isQueued(from_url);
					if(completed)
					{
						removeQueuedUrl(AudioCacheService.this, from_url);
						AudioCacheService.this.broadcastDownloaded(from_url, to_path);
						releaseDownloadSlot(AudioCacheService.this);
					}
					else
					{
						AudioCacheService.this.broadcastDownloaded(from_url, to_path);
					}
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast.CANCELLED".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.KEY");
				// Releases the slot only for a URL that is still queued, so a slot is never
				// released twice.
				if(null != from_url && from_url.length() > 0 && isQueued(from_url))
				{
					removeQueuedUrl(AudioCacheService.this, from_url);
					releaseDownloadSlot(AudioCacheService.this);
				}
			}
			else if("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast.ERROR".equals(action))
			{
				final String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.KEY");
				if(null != from_url && from_url.length() > 0 && isQueued(from_url))
				{
					removeQueuedUrl(AudioCacheService.this, from_url);
					releaseDownloadSlot(AudioCacheService.this);
				}
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// intent and its action must not be null.
		final String action = intent.getAction();
		if(action.equals("com.norverex.kesayangankusamudracinta.AudioCache.action.START"))
		{
			// starting the service is all that is needed
		}
		else if(action.equals("com.norverex.kesayangankusamudracinta.AudioCache.action.SAVE_CACHE"))
		{
			String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
			// An empty name falls back to the current file. If that is empty too, startSaver
			// ignores the request.
			if(null == cache_fname || cache_fname.length() == 0)
			{
				if(null != currentFileName && currentFileName.length() > 0)
				{
					cache_fname = currentFileName;
				}
			}
			boolean only_if_changed = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.ONLY_IF_CHANGED", false);
			// Without ONLY_IF_CHANGED the save always runs. With it, the save runs only when
			// hasUnsavedChanges is true.
			if(!only_if_changed || hasUnsavedChanges())
			{
				saveCache(cache_fname);
			}
		}
		else if(action.equals("com.norverex.kesayangankusamudracinta.AudioCache.action.LOAD_CACHE"))
		{
			String cache_fname = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FILENAME");
			if(null == cache_fname || cache_fname.length() == 0)
			{
				if(null != currentFileName && currentFileName.length() > 0)
				{
					cache_fname = currentFileName;
				}
			}
			// startLoader ignores an empty name and a file that is already loading.
			startLoader(cache_fname);
		}
		else if(action.equals("com.norverex.kesayangankusamudracinta.AudioCache.action.SET_ITEM"))
		{
			// not handled here
		}
		else if(action.equals("com.norverex.kesayangankusamudracinta.AudioCache.action.DOWNLOAD"))
		{
			String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY", false);
			PendingIntent autoplay_intent = intent.getParcelableExtra("com.norverex.kesayangankusamudracinta.extra.AUTOPLAY_INTENT");
			// The return value is not used, because the outcome reaches listeners as broadcasts.
			enqueueDownload(from_url, overwrite, autoplay, autoplay_intent);
		}
		else if(action.equals("com.norverex.kesayangankusamudracinta.AudioCache.action.DELETE"))
		{
			String from_url = intent.getStringExtra("com.norverex.kesayangankusamudracinta.extra.FROM_URI");
			deleteItem(from_url);
		}
		// START_NOT_STICKY tells the system not to recreate the service after it is killed while
		// no commands are pending.
		return START_NOT_STICKY;
	}

	public final void setActiveFile(String cache_fname)
	{
		// cache_fname must not be null, and an empty name does nothing.
		if(cache_fname.length() > 0)
		{
			if(null != cache)
			{
				// nothing to do if this file is already active
				if(cache_fname.equals(currentFileName))
				{
					return;
				}
				else if(null != currentFileName && currentFileName.length() > 0)
				{
					// keep the current map registered and save it before switching
					registerCacheMap(currentFileName, cache);
					saveCache(currentFileName);
					activateFile(cache_fname, false);
				}
				else
				{
					// With no current file, true merges the unsaved entries into a map already
					// registered for the name. When no map is registered, activateFile replaces
					// cache with a new empty map instead.
					activateFile(cache_fname, true);
				}
			}
			else
			{
				// cache is null only after onDestroy, and activateFile then provides a map.
				activateFile(cache_fname, false);
			}
		}
	}

	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Built once and reused. enqueueDownload and the progress handler change the text and progress
	 * on this shared builder, so the last values stay until they are overwritten. The
	 * "audio_cache" channel id matches the channel that onCreate creates on API 26 and later.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if(null == notificationBuilder)
		{
			notificationBuilder = new NotificationCompat.Builder(
					getApplicationContext(),
					"audio_cache"
				)
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * Static, so registered maps are shared by all instances and remain after onDestroy.
	 */
	private static Map<String, AudioCacheMap> cache_maps;
	/**
	 * Set in onCreate. Every broadcast helper and receiver registration depends on it.
	 */
	LocalBroadcastManager broadcastManager;
	/**
	 * Reports deletions made by the map. The cache file name is sent as the FROM_URI extra of
	 * DELETED and as the FILE extra of the error broadcast.
	 */
	private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener()
	{
		@Override
		public void onFileDeleted(String audio_cache_filename, String path, boolean succeeded)
		{
			if(succeeded)
			{
				broadcastDeleted(audio_cache_filename, path);
			}
			else
			{
				broadcastErrorMessage(audio_cache_filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Field initializers run in the order written, so mapDeleteListener is already set when this
	 * map is built. The status listener is attached later, in onCreate.
	 */
	private AudioCacheMap cache = new AudioCacheMap(getCapacity(), mapDeleteListener);
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Counts the foreground holds taken by showForegroundNotification. releaseDownloadSlot never
	 * leaves it below zero.
	 */
	private int activeDownloadCount;
	/**
	 * All three times are in milliseconds and start at 0. They are written by the status listener,
	 * the loader handlers, startSaver and the SAVED handler.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long savingStartTime;

	/**
	 * @return Boolean indicating whether onRebind should be called for new clients.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new LocalServiceBinder that wraps this service, so local clients
		// call its methods directly.
		return new LocalServiceBinder<AudioCacheService>(AudioCacheService.this);
	}

	/**
	 * Called when the service is created.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel is needed only on API 26 and later. Low importance gives no sound, and it is
		// hidden from the lock screen.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			NotificationChannel serviceMgrNotificationChannel = new NotificationChannel(
				"audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW
			);
			// configure the notification channel.
			serviceMgrNotificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			serviceMgrNotificationChannel.setShowBadge(false);
			serviceMgrNotificationChannel.enableLights(false);
			serviceMgrNotificationChannel.enableVibration(false); // for status updates only
			notificationManager.createNotificationChannel(serviceMgrNotificationChannel);
		}

		// Makes sure there is a map to use when cache is null or the shared EMPTY instance. The
		// status listener is attached afterwards because the field initializer does not set it.
		if(null == cache || cache == AudioCacheMap.EMPTY)
		{
			cache = new AudioCacheMap(getCapacity(), mapDeleteListener);
		}
		cache.statusListener = itemStatusListener;

		// Each receiver is registered only if it is not already present, and each listens only for
		// its own helper's actions in the default category.
		if(null == downloaderReceiver)
		{
			IntentFilter downloaderFilter = new IntentFilter("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.DOWNLOADING");
			downloaderFilter.addAction("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.norverex.kesayangankusamudracinta.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if(null != downloaderReceiver)
			{
				broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}

		if(null == saverReceiver)
		{
			IntentFilter saverFilter = new IntentFilter("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast.SAVED");
			saverFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast.CANCELLED");
			saverFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheSaver.broadcast.ERROR");
			saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if(null != saverReceiver)
			{
				broadcastManager.registerReceiver(saverReceiver, saverFilter);
				// Replaces the initial null with the empty string that the rest of the code uses
				// to mean no save.
				savingFileName = "";
			}
		}

		if(null == loaderReceiver)
		{
			IntentFilter loaderFilter = new IntentFilter("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.LOADED");
			loaderFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			loaderFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.CANCELLED");
			loaderFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheLoader.broadcast.ERROR");
			loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if(null != loaderReceiver)
			{
				broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
				loadingFileName = "";
			}
		}

		if(null == updaterReceiver)
		{
			IntentFilter updaterFilter = new IntentFilter("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast.SAVED");
			updaterFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast.CANCELLED");
			updaterFilter.addAction("com.norverex.kesayangankusamudracinta.AudioCacheUpdater.broadcast.ERROR");
			updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if(null != updaterReceiver)
			{
				broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
			}
		}
	}

	/**
	 * Called when the service is being destroyed. Unregisters the receivers and saves
	 * pending changes.
	 */
	@Override
	public void onDestroy()
	{
		// The receivers are removed before the final save, so this instance gets no SAVED reply
		// for that save.
		if(null != downloaderReceiver)
		{
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if(null != saverReceiver)
		{
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if(null != loaderReceiver)
		{
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if(null != updaterReceiver)
		{
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// startSaver registers cache in the static registry before cache is nulled below, so the
		// saver can still reach the map.
		saveIfChanged();
		if(null != cache)
		{
			// The listeners are detached because the map can stay in cache_maps after this service
			// has been destroyed.
			cache.statusListener = null;
			cache.deleteListener = null;
		}
		cache = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * Called when the task is removed from the recents menu
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}
}
