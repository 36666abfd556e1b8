/*
 * Loads a saved cache file into the service's map registry on an IntentService worker thread, one
 * intent at a time, and answers through FileDownloader.broadcast so the reply carries every extra
 * of the request.
 */
package com.Brarerio.Abdallah;

import android.app.IntentService;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private file FILENAME into the map registered under that name, registering a
 * new one if there is none, and broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and
 * MERGE_AND_DELETE as it was given.
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String fileName = intent.getStringExtra("com.example.app.extra.FILENAME");
		String action = "com.example.app.AudioCacheLoader.broadcast.ERROR";

		// A null or empty name skips the read and sends ERROR.
		if ((fileName != null) && (fileName.length() > 0)) {
			AudioCacheMap cache = AudioCacheService.getCache(fileName);

			if (cache == null) {
				// No map is registered under this name yet, so a new empty one with the service's
				// size limit and no delete listener is filled instead.
				cache = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);
			}

			try (InputStream in = openFileInput(fileName)) {
				cache.readFrom(in);

				// Registered only after a full read, so a failed read leaves a new map
				// unregistered.
				AudioCacheService.registerCache(fileName, cache);

				action = "com.example.app.AudioCacheLoader.broadcast.LOADED";
			} catch (FileNotFoundException e) {
				action = "com.example.app.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		FileDownloader.broadcast(this, intent, action);
	}
}
