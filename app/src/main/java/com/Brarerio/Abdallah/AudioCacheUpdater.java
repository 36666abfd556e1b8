/*
 * Marks one download finished in a saved cache file, as a foreground IntentService handling one
 * intent at a time. It prefers the map the service has registered under the file name, so the
 * in-memory map and the file both change, and otherwise works on a map read from the file alone.
 */
package com.Brarerio.Abdallah;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records in the cache file AUDIO_CACHE_FILENAME (its registered map, or else the file as saved)
 * that KEY is cached and DOWNLOADED at PATH, writes the file, and broadcasts SAVED or ERROR with
 * the extras it was given.
 */
public class AudioCacheUpdater extends IntentService {

	private static final int NOTIFICATION_ID = 2;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();

		startForeground(NOTIFICATION_ID, AudioCacheSaver.createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, sends no broadcast at all.
		if ((intent == null) || !"com.example.app.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}

		String fileName = intent.getStringExtra("com.example.app.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.app.extra.KEY");
		String path = intent.getStringExtra("com.example.app.extra.PATH");
		String action = "com.example.app.AudioCacheUpdater.broadcast.ERROR";

		try {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);

			if (cache == null) {
				// This map is not registered, so only the file changes; its statusListener is
				// null, so setStatus notifies no one.
				cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

				try (InputStream in = openFileInput(fileName)) {
					cache.readFrom(in);
				} catch (FileNotFoundException e) {
					// Not saved yet: the file starts with this item.
				}
			}

			// Only the last part of PATH is kept, since getFilePath joins the name to
			// getDirectory.
			cache.setFileName(key, AudioCacheService.getFileNameOnly(path));
			cache.setCached(key, true);
			cache.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);

			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.writeTo(out);
			}

			action = "com.example.app.AudioCacheUpdater.broadcast.SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}

		FileDownloader.broadcast(this, intent, action);
	}
}
