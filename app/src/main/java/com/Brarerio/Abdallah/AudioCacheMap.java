/*
 * Keeps cache items in a LinkedHashMap guarded by this object's lock. Every setter goes through
 * obtain, which creates a missing item through put, and put enforces the size limit by evicting
 * the oldest entry and deleting its file. Status setters notify statusListener after leaving the
 * lock, while evictions notify cacheListener inside it. writeTo and readFrom carry the same five
 * fields, in map order, to and from JSON.
 */
package com.Brarerio.Abdallah;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items by key (the audio URL), oldest first. It holds at most maxSize items: adding
 * one more drops the oldest and deletes its file. Saved as a JSON array of items.
 */
public class AudioCacheMap {

	public interface CacheMapListener {
		void onDeleteResult(String fileName, String path, boolean ok);
	}

	/**
	 * A shared empty map with no delete listener, sized by getMaxCacheSize when this class is
	 * first loaded.
	 */
	public static final AudioCacheMap DEFAULT = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

	/**
	 * Both listeners are copied to a local before use, so a concurrent change can't turn them null
	 * between the check and the call.
	 */
	volatile AudioCacheApi.StatusListener statusListener;
	volatile CacheMapListener cacheListener;
	private final int maxSize;
	/**
	 * Insertion order: updating an item never moves it, so eviction always takes the earliest
	 * added key still present.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(int maxSize, CacheMapListener cacheListener) {
		this.maxSize = maxSize;
		this.cacheListener = cacheListener;
	}

	/**
	 * Android points java.io.tmpdir at the app's cache folder when the app starts, so the folder
	 * is found without a Context.
	 */
	public String getDirectory() {
		return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
	}

	/**
	 * The last part of the URL's path, made safe for a file name and numbered when another item
	 * already uses it.
	 */
	public synchronized String createFileName(String key) {
		// Query and fragment are cut first, then each character other than a letter, digit, dot,
		// underscore or hyphen becomes "_"; for example a last part of "My Song (1).mp3" gives
		// "My_Song__1_.mp3".
		String name = AudioCacheService.getFileNameOnly(key.replaceAll("[?#].*$", "")).replaceAll("[^A-Za-z0-9._-]", "_");

		if (name.length() == 0) {
			name = "audio";
		}

		String fileName = name;

		// Tries name, then 1_name, 2_name and so on, always prefixing the base name: if other keys
		// hold "a.mp3" and "1_a.mp3" the result is "2_a.mp3". The key's own item never blocks, so
		// asking again for the same key keeps its name.
		for (int i = 1; isUsedByOther(fileName, key); i++) {
			fileName = i + "_" + name;
		}

		return fileName;
	}
	private boolean isUsedByOther(String fileName, String key) {
		for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
			if (!entry.getKey().equals(key) && fileName.equals(entry.getValue().fileName)) {
				return true;
			}
		}

		return false;
	}
	/**
	 * Takes the other map's items that this one lacks.
	 */
	public void mergeFrom(AudioCacheMap other) {
		Map<String, CacheItem> otherItems;

		// The other map's lock is released before this one is taken, so two maps merging into each
		// other never hold both locks at once.
		synchronized (other) {
			otherItems = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
				// Items already here win; new ones go through put in the other map's order, so
				// they can evict this map's oldest items and delete their files, and no status
				// listener hears them.
				if (!this.items.containsKey(entry.getKey())) {
					// A copy, so the two maps' items change apart.
					CacheItem item = CacheItem.getDefault();

					item.fileName = entry.getValue().fileName;
					item.cached = entry.getValue().cached;
					item.status = entry.getValue().status;
					item.progress = entry.getValue().progress;

					put(entry.getKey(), item);
				}
			}
		}
	}
	private void put(String key, CacheItem item) {
		this.items.put(key, item);

		if (this.items.size() > this.maxSize) {
			Iterator<Map.Entry<String, CacheItem>> oldest = this.items.entrySet().iterator();
			Map.Entry<String, CacheItem> entry = oldest.next();

			oldest.remove();

			File file = new File(getDirectory(), entry.getValue().fileName);

			// An item with no file name or no file on disk is dropped without calling the
			// listener.
			if ((entry.getValue().fileName.length() > 0) && file.exists()) {
				boolean ok = file.delete();
				CacheMapListener listener = this.cacheListener;

				if (listener != null) {
					// Runs with this map's lock held, since every caller of put is synchronized.
					listener.onDeleteResult(entry.getKey(), file.getAbsolutePath(), ok);
				}
			}
		}
	}
	private CacheItem obtain(String key) {
		CacheItem item = this.items.get(key);

		if (item == null) {
			item = CacheItem.getDefault();

			put(key, item);
		}

		return item;
	}
	private void notifyStatus(String key, CacheItem.CacheStatus status) {
		AudioCacheApi.StatusListener listener = this.statusListener;

		if (listener != null) {
			listener.onStatusChanged(key, status);
		}
	}
	public void setStatus(String key, CacheItem.CacheStatus status) {
		synchronized (this) {
			obtain(key).status = status;
		}

		// The listener runs outside the lock, so other threads using this map are not held up
		// while it works.
		notifyStatus(key, status);
	}
	public synchronized void setProgress(String key, int progress) {
		obtain(key).progress = progress;
	}
	public void setProgressAndStatus(String key, int progress, CacheItem.CacheStatus status) {
		synchronized (this) {
			CacheItem item = obtain(key);

			item.progress = progress;
			item.status = status;
		}

		notifyStatus(key, status);
	}
	public synchronized void setCached(String key, boolean cached) {
		obtain(key).cached = cached;
	}
	public synchronized boolean isCached(String key) {
		CacheItem item = this.items.get(key);

		return (item != null) && item.cached;
	}
	public synchronized void setFileName(String key, String fileName) {
		obtain(key).fileName = fileName;
	}
	public synchronized String getFileName(String key) {
		CacheItem item = this.items.get(key);

		return (item != null) ? item.fileName : "";
	}
	/**
	 * The item's file in getDirectory, or "" when the key has no file name.
	 */
	public String getFilePath(String key) {
		String fileName = getFileName(key);

		return (fileName.length() > 0) ? new File(getDirectory(), fileName).getAbsolutePath() : "";
	}
	/**
	 * Returns the map's own item, so a caller's changes show in the map without any notification;
	 * null for an unknown key.
	 */
	public synchronized CacheItem getItem(String key) {
		return this.items.get(key);
	}
	public synchronized boolean hasItem(String key) {
		return this.items.containsKey(key);
	}

	public synchronized void writeTo(OutputStream out) throws IOException {
		JSONArray array = new JSONArray();

		try {
			// Oldest first, so readFrom re-adds items in the same order and the eviction order
			// survives a save.
			for (Map.Entry<String, CacheItem> entry : this.items.entrySet()) {
				CacheItem item = entry.getValue();

				array.put(new JSONObject()
					          .put("key", entry.getKey())
					          .put("fileName", item.fileName)
					          .put("cached", item.cached)
					          .put("status", item.status.name())
					          .put("progress", item.progress));
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}

		out.write(array.toString().getBytes(StandardCharsets.UTF_8));
	}
	/**
	 * Adds the saved items, replacing those of the same key, without status notifications.
	 */
	public synchronized void readFrom(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];

		for (int count; (count = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, count);
		}

		try {
			JSONArray array = new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8));

			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				CacheItem item = CacheItem.getDefault();

				item.fileName = object.getString("fileName");
				item.cached = object.getBoolean("cached");
				item.status = CacheItem.CacheStatus.valueOf(object.getString("status"));
				item.progress = object.getInt("progress");

				// Through put, so a file with more than maxSize items keeps the last maxSize and
				// deletes the earlier ones' files; a key already present keeps its position but
				// takes the saved values.
				put(object.getString("key"), item);
			}
		} catch (JSONException | IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
