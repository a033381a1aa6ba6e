/*
 * Single setter for a status listener; the player screen passes its listener when bound and null
 * when destroyed.
 */
package com.norverex.kesayangankusamudracinta;

/**
 * Something that reports cache item state changes to one listener.
 */
public interface CacheStatusSource
{
	void setStatusListener(CacheStatusListener listener);
}
