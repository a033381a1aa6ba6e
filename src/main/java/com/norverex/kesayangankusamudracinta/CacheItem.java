/*
 * Mutable record of one key's cache data, starting as READY with value 0, flag false and an empty
 * temp path; AudioCacheMap creates and edits the instances.
 */
package com.norverex.kesayangankusamudracinta;

/**
 * The data kept for one cache key. The flag is true while the key's file is in the cache.
 */
public class CacheItem
{
	public enum CacheItemState
	{
		READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
	}

	int value;
	CacheItemState state = CacheItemState.READY;
	boolean flag;
	String tempPath = "";

	static CacheItem empty()
	{
		return new CacheItem();
	}
}
