/*
 * AudioCacheMap.setState calls this after each state write, outside the map's lock.
 */
package com.norverex.kesayangankusamudracinta;

/**
 * Hears every state change of a cache item.
 */
public interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.CacheItemState state);
}
