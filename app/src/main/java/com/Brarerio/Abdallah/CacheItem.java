/*
 * A plain mutable record of one cache entry; AudioCacheMap owns the instances and changes their
 * fields under its lock.
 */
package com.Brarerio.Abdallah;

/**
 * What an AudioCacheMap records for one key, the audio URL: the name of its file in the cache
 * directory, whether that file is cached, and the item's download status and progress.
 */
public class CacheItem {

	/**
	 * Saved by name in AudioCacheMap.writeTo, so renaming a constant stops older files from
	 * loading.
	 */
	public enum CacheStatus {
		READY,
		QUEUED,
		DOWNLOADING,
		DOWNLOADED,
		CANCELLED,
		ERROR
	}

	public String fileName = "";
	public boolean cached;
	public CacheStatus status = CacheStatus.READY;
	public int progress;

	/**
	 * An item with no file, not cached, READY and with no progress.
	 */
	public static CacheItem getDefault() {
		return new CacheItem();
	}
}
