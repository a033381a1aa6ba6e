/*
 * Keeps per-URL download bookkeeping in an access-ordered LinkedHashMap capped at a capacity, and
 * serializes it as a JSON array. Every setter goes through track, which inserts a missing key
 * through put, so any write can evict the least recently used entry and delete its cached file
 * when that entry's flag is set. All map access synchronizes on the instance, but setState calls
 * the status listener after releasing the lock. Cached paths come from the URL's last path segment
 * inside an audio_cache folder under the temp directory.
 */
package com.norverex.kesayangankusamudracinta;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Maps a key (the URL of a file) to its {@link CacheItem}, least recently used first. Past the
 * capacity the oldest item is dropped and its cached file deleted. The map is read from and
 * written to a file as a JSON array.
 */
public class AudioCacheMap
{
	/**
	 * Called only when eviction removes an entry whose flag was set, with whether the file delete
	 * succeeded.
	 */
	public interface CacheDeleteListener
	{
		void onFileDeleted(String key, String path, boolean succeeded);
	}

	/**
	 * Capacity 0 means every put evicts at once: size becomes 1, which is over 0, and the only
	 * key, the one just added, is removed, so the map stays empty.
	 */
	static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * setState reads this once into a local before calling it; null means no notification.
	 */
	CacheStatusListener statusListener;
	CacheDeleteListener deleteListener;
	private final int capacity;
	// access order: the first entry is the least recently used one
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true);

	AudioCacheMap(int capacity, CacheDeleteListener deleteListener)
	{
		this.capacity = capacity;
		this.deleteListener = deleteListener;
	}

	/**
	 * The capacity is the service's current one, and items are put in file order, which write
	 * emits least recently used first, so recency survives a round trip; if the file holds more
	 * items than capacity, the earliest are evicted while loading, deleting flagged files with no
	 * listener told.
	 */
	static AudioCacheMap read(InputStream in) throws IOException
	{
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getCapacity(), null);
		try
		{
			// The \A delimiter matches only at the start of input, so the single token is the
			// whole stream; an empty stream makes next throw NoSuchElementException, a
			// RuntimeException, which is wrapped below.
			JSONArray array = new JSONArray(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
			for(int i = 0; i < array.length(); i++)
			{
				JSONObject object = array.getJSONObject(i);
				CacheItem item = new CacheItem();
				item.value = object.getInt("value");
				// valueOf throws IllegalArgumentException for an unknown state name, which also
				// becomes IOException.
				item.state = CacheItem.CacheItemState.valueOf(object.getString("state"));
				item.flag = object.getBoolean("flag");
				// optString yields "" when tempPath is absent, the same as CacheItem's default.
				item.tempPath = object.optString("tempPath");
				map.put(object.getString("key"), item);
			}
		}
		catch(JSONException | RuntimeException e)
		{
			// The whole read fails as one IOException and no partial map is returned to the
			// caller.
			throw new IOException(e);
		}
		return map;
	}

	/**
	 * Iterating entrySet does not count as access, so writing leaves the recency order unchanged.
	 */
	synchronized void write(OutputStream out) throws IOException
	{
		JSONArray array = new JSONArray();
		try
		{
			for(Map.Entry<String, CacheItem> entry : items.entrySet())
			{
				CacheItem item = entry.getValue();
				array.put(new JSONObject()
					.put("key", entry.getKey())
					.put("value", item.value)
					.put("state", item.state.name())
					.put("flag", item.flag)
					.put("tempPath", item.tempPath));
			}
		}
		catch(JSONException e)
		{
			throw new IOException(e);
		}
		out.write(array.toString().getBytes("UTF-8"));
	}

	synchronized void setItem(String key, int value)
	{
		track(key).value = value;
	}

	/**
	 * The value and state are written under two separate lock holds, so another thread may briefly
	 * see the new value with the old state.
	 */
	void setItem(String key, int value, CacheItem.CacheItemState state)
	{
		setItem(key, value);
		setState(key, state);
	}

	void setState(String key, CacheItem.CacheItemState state)
	{
		synchronized(this)
		{
			track(key).state = state;
		}
		// The listener runs after the lock is released and fires on every call, even when the
		// state did not change.
		CacheStatusListener listener = statusListener;
		if(null != listener)
		{
			listener.onStatusChanged(key, state);
		}
	}

	synchronized void setFlag(String key, boolean flag)
	{
		track(key).flag = flag;
	}

	synchronized void setTempPath(String key, String path)
	{
		track(key).tempPath = path;
	}

	synchronized CacheItem.CacheItemState getState(String key)
	{
		return getItem(key).state;
	}

	synchronized CacheItem getItem(String key)
	{
		// In an access-ordered map get also moves the key to the end, so reads such as getState or
		// isInCache mark a key as recently used.
		CacheItem item = items.get(key);
		// An unknown key gets a fresh default item that is not added to the map: READY, value 0,
		// flag false.
		return (null != item) ? item : CacheItem.empty();
	}

	synchronized boolean isTracked(String key)
	{
		return items.containsKey(key);
	}

	/**
	 * True only for a tracked key whose flag is set; an untracked key gets the empty item, whose
	 * flag is false.
	 */
	synchronized boolean isInCache(String key)
	{
		return getItem(key).flag;
	}

	/**
	 * The folder of the cached files, inside the temporary folder (the app's cache folder on
	 * Android).
	 */
	String getDirectory()
	{
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * The last path segment of a tracked key's URL, or "".
	 */
	synchronized String getCacheFileName(String key)
	{
		// Example: a tracked key whose path is /a/song.mp3 gives song.mp3; a URL with no path
		// segments, or an untracked key, gives "".
		String name = isTracked(key) ? Uri.parse(key).getLastPathSegment() : null;
		return (null != name) ? name : "";
	}

	synchronized String getCachedPath(String key)
	{
		String name = getCacheFileName(key);
		return (name.length() > 0) ? new File(getDirectory(), name).getAbsolutePath() : "";
	}

	String createTempPath(String key)
	{
		// The temp file sits beside the final one, for example audio_cache/song.mp3.part.
		return getCachedPath(key) + ".part";
	}

	/**
	 * Puts the other map's items into this one, over the items of the same keys.
	 */
	void mergeFrom(AudioCacheMap other)
	{
		List<Map.Entry<String, CacheItem>> entries;
		// The other map's entries are copied under its lock, which is released before this map's
		// lock is taken, so the two locks are never held together and two maps merging into each
		// other cannot deadlock.
		synchronized(other)
		{
			entries = new ArrayList<Map.Entry<String, CacheItem>>(other.items.entrySet());
		}
		synchronized(this)
		{
			for(Map.Entry<String, CacheItem> entry : entries)
			{
				// The CacheItem objects are shared between both maps, not copied; once capacity is
				// passed, put evicts this map's oldest entries and may delete their files.
				put(entry.getKey(), entry.getValue());
			}
		}
	}

	/**
	 * Callers hold the lock. A missing key gets a default item through put; either way the key
	 * ends up most recently used.
	 */
	private CacheItem track(String key)
	{
		CacheItem item = items.get(key);
		if(null == item)
		{
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	private void put(String key, CacheItem item)
	{
		items.put(key, item);
		if(items.size() > capacity)
		{
			// The first key is the least recently used; the key just put is last, so it is evicted
			// only when capacity is 0.
			String oldest = items.keySet().iterator().next();
			// The path is computed before removal because getCacheFileName returns "" for a key
			// that is no longer tracked.
			String path = getCachedPath(oldest);
			if(items.remove(oldest).flag)
			{
				// Only a flagged item has a file to delete; this runs under the caller's lock and
				// the listener gets the delete result.
				boolean deleted = new File(path).delete();
				if(null != deleteListener)
				{
					deleteListener.onFileDeleted(oldest, path, deleted);
				}
			}
		}
	}
}
