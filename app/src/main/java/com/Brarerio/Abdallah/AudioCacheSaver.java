/*
 * Saves a registered cache map to the app's private storage as a foreground IntentService, one
 * intent at a time, and replies through FileDownloader.broadcast with the request's extras.
 * createNotification also serves AudioCacheUpdater.
 */
package com.Brarerio.Abdallah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME (AudioCacheService.getCache) to the app's private file
 * of that name, in the foreground, and broadcasts SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

	/**
	 * Differs from AudioCacheUpdater's id 2, so each service's foreground notification stays
	 * separate.
	 */
	private static final int NOTIFICATION_ID = 1;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The notification of the cache's foreground work, on AudioCacheService's "audio_cache"
	 * channel.
	 */
	static Notification createNotification(Context context) {
		return new NotificationCompat.Builder(context, "audio_cache")
			       .setCategory(NotificationCompat.CATEGORY_SERVICE)
			       .setSmallIcon(android.R.drawable.stat_notify_sync)
			       .setShowWhen(false)
			       .build();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// Started in onCreate, so the service is in the foreground before its first intent is
		// handled.
		startForeground(NOTIFICATION_ID, createNotification(this));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getCache(fileName);
		String action = "com.example.app.AudioCacheSaver.broadcast.ERROR";

		// With no registered map, nothing is written and ERROR is sent.
		if (cache != null) {
			// MODE_PRIVATE replaces any earlier content, so each save writes the whole map.
			try (OutputStream out = openFileOutput(fileName, MODE_PRIVATE)) {
				cache.writeTo(out);

				action = "com.example.app.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileDownloader.broadcast(this, intent, action);
	}
}
