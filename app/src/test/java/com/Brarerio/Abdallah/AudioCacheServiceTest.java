/*
 * Robolectric tests that drive AudioCacheService through its bound API, its start actions and its
 * AudioCacheMap. Results are checked through recorded local broadcasts, files in private storage
 * and the map's own queries. Work the service hands to AudioCacheLoader or AudioCacheSaver does
 * not run by itself. runLoader and runSaver take the intent the service started and call
 * onHandleIntent on the test thread, so the triggering call must come first. Deletes finish later,
 * so those tests poll with LocalBroadcasts.idleUntil before asserting. saveFile and readFile move
 * whole maps in and out of the app's private files, the same store the service loads from and
 * saves to.
 */
package com.Brarerio.Abdallah;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private LocalBroadcasts broadcasts;
	private Context context;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		// Points the temporary directory at the per-test folder; the service builds its cache
		// directory under it, as the audio_cache check in boundClientSetsAndReadsItems shows, so
		// cache files land in a folder the rule replaces for every test.
		System.setProperty("java.io.tmpdir", this.folder.getRoot().getAbsolutePath());

		// Records the broadcast actions these tests check; the tests read back the latest intent
		// for an action with last and compare it to null before one has arrived.
		this.broadcasts = new LocalBroadcasts("com.example.app.AudioCache.broadcast.STATUS_CHANGE",
		                                      "com.example.app.AudioCache.broadcast.DELETED",
		                                      "com.example.app.AudioCache.broadcast.ERROR",
		                                      "com.example.app.AudioCache.broadcast.LOADED",
		                                      "com.example.app.AudioCache.broadcast.SAVED");
		this.context = this.broadcasts.context;
		// Created but not started, so each test sends its own start commands or calls the service
		// directly.
		this.service = Robolectric.buildService(AudioCacheService.class).create().get();
	}

	private void runLoader() {
		// The service only starts AudioCacheLoader; calling onHandleIntent here does the load on
		// the test thread, so its broadcasts and map changes are in place when the helper returns.
		Intent intent = this.broadcasts.nextStarted(AudioCacheLoader.class);

		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
	}

	private void runSaver() {
		Intent intent = this.broadcasts.nextStarted(AudioCacheSaver.class);

		Robolectric.buildService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
	}

	private void saveFile(String fileName, String... keys) throws IOException {
		// A fresh map with the service's size limit and no listener, since only its entries are
		// written out.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

		for (String key : keys) {
			// Each key gets a generated file name and DOWNLOADED status, so once loaded the
			// service reports it as a finished download, as switchToCacheLoadsASavedFile checks.
			map.setFileName(key, map.createFileName(key));
			map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
		}
		// Written under the bare name into private storage, where the service looks up cache file
		// names such as switch-a.
		try (OutputStream out = this.context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
			map.writeTo(out);
		}
	}

	private AudioCacheMap readFile(String fileName) throws IOException {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

		// getFileStreamPath resolves the same private file that openFileOutput and the saver
		// write.
		try (InputStream in = new FileInputStream(this.context.getFileStreamPath(fileName))) {
			map.readFrom(in);
		}

		return map;
	}

	@Test
	public void boundClientSetsAndReadsItems() {
		// onBind returns a ServiceBinder; the cast is unchecked because its type argument is
		// erased at runtime.
		@SuppressWarnings("unchecked")
		AudioCacheApi api = ((ServiceBinder<AudioCacheApi>) this.service.onBind(new Intent(this.context, AudioCacheService.class))).getService();
		List<String> heard = new ArrayList<>();
		String key = "http://example.com/music/song.mp3";

		// Each listener call adds the key and status it was given; the two entries checked below
		// show that only status changes reach it.
		api.setStatusListener((fileName, status) -> heard.add(fileName + " " + status));
		api.setItemStatus(key, CacheItem.CacheStatus.QUEUED);
		// Sets progress 40 and status DOWNLOADING in one call; the listener hears only the status.
		api.setItemProgressStatus(key, 40, CacheItem.CacheStatus.DOWNLOADING);
		api.setItemRetained(key, true);
		// Sets the file name straight on the service's map, which does not reach the listener.
		this.service.cache.setFileName(key, "song.mp3");

		assertEquals(CacheItem.CacheStatus.DOWNLOADING, api.getItem(key).status);
		assertEquals(40, api.getItem(key).progress);
		assertTrue(api.isTracked(key));
		assertTrue(api.isCached(key));
		assertFalse(api.isTracked("http://example.com/other.mp3"));
		assertEquals("song.mp3", api.getFileName(key));
		// The file path is the cache directory joined with the stored name.
		assertEquals(new File(api.getCacheDirectory(), "song.mp3").getAbsolutePath(), api.getFilePath(key));
		assertEquals(new File(this.folder.getRoot(), "audio_cache").getAbsolutePath(), api.getCacheDirectory());
		assertEquals("[" + key + " QUEUED, " + key + " DOWNLOADING]", heard.toString());

		// The last STATUS_CHANGE carries the second change, with the status name and the key as
		// string extras.
		Intent change = this.broadcasts.last("com.example.app.AudioCache.broadcast.STATUS_CHANGE");

		assertEquals("DOWNLOADING", change.getStringExtra("com.example.app.extra.STATUS"));
		assertEquals(key, change.getStringExtra("com.example.app.extra.FILE"));
	}

	@Test
	public void fullMapDropsItsOldestItemAndFile() throws IOException {
		List<String> results = new ArrayList<>();
		// Capacity 2, so a third key forces a removal; the listener logs the key, the path and the
		// success of each file it drops.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, ok) -> results.add(key + " " + path + " " + ok));

		for (String key : new String[] {"http://h/a/x.mp3", "http://h/b/x.mp3"}) {
			map.setFileName(key, map.createFileName(key));
			// createNewFile fails without the directory, so the directory is made first.
			new File(map.getDirectory()).mkdirs();
			assertTrue(new File(map.getFilePath(key)).createNewFile());
		}
		// Captured before the drop, since afterwards the map no longer holds this key.
		String oldest = map.getFilePath("http://h/a/x.mp3");

		// Both keys end in x.mp3; the second gets the prefix 1_ so the two files do not collide.
		assertEquals("1_x.mp3", map.getFileName("http://h/b/x.mp3"));

		// A third key at capacity 2 removes the oldest one, the first key, deletes its file and
		// calls the listener with true.
		map.setStatus("http://h/c.mp3", CacheItem.CacheStatus.QUEUED);

		assertFalse(map.hasItem("http://h/a/x.mp3"));
		assertTrue(map.hasItem("http://h/b/x.mp3"));
		assertFalse(new File(oldest).exists());
		assertEquals("[http://h/a/x.mp3 " + oldest + " true]", results.toString());
	}

	@Test
	public void deleteRemovesACachedFile() throws Exception {
		String key = "http://example.com/gone.mp3";
		String path = new File(this.service.getCacheDirectory(), "gone.mp3").getAbsolutePath();

		// The file must exist in the cache directory for the delete to have something to remove.
		new File(path).getParentFile().mkdirs();
		assertTrue(new File(path).createNewFile());
		this.service.cache.setFileName(key, "gone.mp3");
		this.service.setItemRetained(key, true);

		// The DELETE action names the key in FROM_URI; the file removal finishes later, hence the
		// wait below.
		this.service.onStartCommand(new Intent("com.example.app.AudioCache.action.DELETE")
			                            .putExtra("com.example.app.extra.FROM_URI", key), 0, 1);

		LocalBroadcasts.idleUntil(() -> this.broadcasts.last("com.example.app.AudioCache.broadcast.DELETED") != null);
		Intent deleted = this.broadcasts.last("com.example.app.AudioCache.broadcast.DELETED");

		assertEquals(key, deleted.getStringExtra("com.example.app.extra.FROM_URI"));
		// The DELETED broadcast reports both the key and the full path of the removed file.
		assertEquals(path, deleted.getStringExtra("com.example.app.extra.TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(this.service.isCached(key));
		// The item stays tracked after its file is gone, with status READY.
		assertEquals(CacheItem.CacheStatus.READY, this.service.getItem(key).status);
		// A second delete of the same key returns false, as no cached file is left.
		assertFalse(this.service.deleteCachedFile(key));

		// A delete that ends after the service is destroyed is still reported.
		String late = "http://example.com/late.mp3";

		assertTrue(new File(this.service.getCacheDirectory(), "late.mp3").createNewFile());
		this.service.cache.setFileName(late, "late.mp3");
		this.service.setItemRetained(late, true);
		this.service.deleteCachedFile(late);
		// Destroying the service right after starting the delete still lets the DELETED broadcast
		// for this key arrive.
		this.service.onDestroy();

		// last may still hold the first key's DELETED broadcast, so the wait is for one that names
		// late.
		LocalBroadcasts.idleUntil(() -> late.equals(this.broadcasts.last("com.example.app.AudioCache.broadcast.DELETED").getStringExtra("com.example.app.extra.FROM_URI")));
	}

	@Test
	public void deleteThatFailsBroadcastsTheError() throws Exception {
		String key = "http://example.com/stuck";
		File stuck = new File(this.service.getCacheDirectory(), "stuck");

		// A folder that is not empty can't be deleted, even by root.
		assertTrue(new File(stuck, "inside").mkdirs());
		this.service.cache.setFileName(key, "stuck");
		this.service.setItemRetained(key, true);

		// true means the delete was started, not that it worked; the failure arrives as an ERROR
		// broadcast.
		assertTrue(this.service.deleteCachedFile(key));

		LocalBroadcasts.idleUntil(() -> this.broadcasts.last("com.example.app.AudioCache.broadcast.ERROR") != null);
		// The message names the absolute path that could not be removed.
		assertEquals("Unable to delete file " + stuck.getAbsolutePath(),
		             this.broadcasts.last("com.example.app.AudioCache.broadcast.ERROR").getStringExtra("com.example.app.extra.ERROR_MESSAGE"));
		// A failed delete leaves the key cached.
		assertTrue(this.service.isCached(key));
	}

	@Test
	public void switchToCacheLoadsASavedFile() throws Exception {
		// Two keys saved as DOWNLOADED under the name switch-a.
		saveFile("switch-a", "http://h/one.mp3", "http://h/two.mp3");

		// switchToCache starts the loader for switch-a, and runLoader then performs that load.
		this.service.switchToCache("switch-a", true);
		runLoader();

		assertNotNull(this.broadcasts.last("com.example.app.AudioCache.broadcast.LOADED"));
		// After loading, the switched-to name becomes the current file.
		assertEquals("switch-a", this.service.currentFileName);
		assertTrue(this.service.isTracked("http://h/one.mp3"));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getItem("http://h/two.mp3").status);

		// LOAD_CACHE with no FILENAME extra starts the loader for the current file, here switch-a.
		this.service.onStartCommand(new Intent("com.example.app.AudioCache.action.LOAD_CACHE"), 0, 2);

		assertEquals("switch-a", shadowOf(this.broadcasts.context).getNextStartedService().getStringExtra("com.example.app.extra.FILENAME"));
	}

	@Test
	public void saveCacheWritesTheCurrentMapOnceChanged() throws Exception {
		// Set directly so SAVE_CACHE has a target name.
		this.service.currentFileName = "save-a";
		this.service.setItemStatus("http://h/kept.mp3", CacheItem.CacheStatus.READY);
		this.service.setItemRetained("http://h/kept.mp3", true);

		// SAVE_CACHE starts AudioCacheSaver, which runSaver then runs.
		this.service.onStartCommand(new Intent("com.example.app.AudioCache.action.SAVE_CACHE"), 0, 1);
		runSaver();

		assertNotNull(this.broadcasts.last("com.example.app.AudioCache.broadcast.SAVED"));
		assertTrue(readFile("save-a").isCached("http://h/kept.mp3"));

		// Nothing changed since the save, so with ONLY_IF_CHANGED the service starts no saver.
		this.service.onStartCommand(new Intent("com.example.app.AudioCache.action.SAVE_CACHE")
			                            .putExtra("com.example.app.extra.ONLY_IF_CHANGED", true), 0, 2);

		assertNull(shadowOf(this.broadcasts.context).getNextStartedService());
	}

	@Test
	public void loadingAMissingFileIsAnError() {
		// No file named missing exists in private storage, so the loader broadcasts ERROR.
		this.service.onStartCommand(new Intent("com.example.app.AudioCache.action.LOAD_CACHE")
			                            .putExtra("com.example.app.extra.FILENAME", "missing"), 0, 1);
		runLoader();

		assertNotNull(this.broadcasts.last("com.example.app.AudioCache.broadcast.ERROR"));
	}

	@Test
	public void mergeAndDeleteFoldsAnotherFileIn() throws Exception {
		// The current map holds one key before the merge.
		this.service.currentFileName = "merge-a";
		this.service.setItemStatus("http://h/mine.mp3", CacheItem.CacheStatus.READY);
		saveFile("merge-b", "http://h/theirs.mp3");

		// The loader is started by hand with MERGE_AND_DELETE, so the saved map is folded into the
		// current one and both keys end up tracked.
		Intent intent = new Intent(this.context, AudioCacheLoader.class)
			                .putExtra("com.example.app.extra.FILENAME", "merge-b")
			                .putExtra("com.example.app.extra.MERGE_AND_DELETE", true);

		Robolectric.buildService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);

		assertNotNull(this.broadcasts.last("com.example.app.AudioCache.broadcast.LOADED"));
		assertTrue(this.service.isTracked("http://h/mine.mp3"));
		assertTrue(this.service.isTracked("http://h/theirs.mp3"));
		// Afterwards the static lookup no longer knows the merged file, and its name is flagged in
		// the AudioCacheService preferences under notfound_ plus the name.
		assertNull(AudioCacheService.getCache("merge-b"));
		assertTrue(this.context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_merge-b", false));
		// The file itself is deleted later, so the test waits for it to disappear.
		LocalBroadcasts.idleUntil(() -> !this.context.getFileStreamPath("merge-b").exists());
	}
}
