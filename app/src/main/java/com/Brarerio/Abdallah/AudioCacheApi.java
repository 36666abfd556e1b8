/*
 * Declares what a bound client can ask of the audio cache service, all by key: setting an item's
 * progress, status and retained flag, starting or deleting a download, and looking up an item, its
 * cache state, file name and path.
 */
package com.Brarerio.Abdallah;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers a bound client (see ServiceBinder).
 */
public interface AudioCacheApi {

	/**
	 * AudioCacheMap passes the item's key as the first argument, and calls this only on status
	 * changes, never on progress-only updates.
	 */
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheStatus newStatus);
	}

	/**
	 * The bound listener: it hears every status change of the current map.
	 */
	void setStatusListener(StatusListener listener);

	void setItemProgress(String key, int progress);

	void setItemProgressStatus(String key, int progress, CacheItem.CacheStatus status);

	void setItemStatus(String key, CacheItem.CacheStatus status);

	void setItemRetained(String key, boolean retained);

	boolean downloadWithOptions(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

	boolean downloadFile(String key);

	boolean deleteCachedFile(String key);

	String getCacheDirectory();

	CacheItem getItem(String key);

	boolean isTracked(String key);

	boolean isCached(String key);

	String getFilePath(String key);

	String getFileName(String key);
}
