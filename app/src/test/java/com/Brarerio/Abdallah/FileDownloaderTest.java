/*
 * Robolectric tests that run real HTTP downloads through AudioCacheService and FileDownloader
 * against a local HttpServer whose response body is always the request path, so each downloaded
 * file shows which URL it came from. A DOWNLOAD start command queues a key. runDownloader takes
 * the FileDownloader intent the service started, runs it on the test thread and idles the main
 * looper so the resulting broadcasts and status updates are delivered before assertions. The tests
 * check files, item statuses, the foreground notification, the autoplay PendingIntent and the
 * service's broadcasts, including a finished download meant for a cache file other than the
 * current one.
 */
package com.Brarerio.Abdallah;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer server;
	private String base;
	private LocalBroadcasts broadcasts;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws Exception {
		System.setProperty("java.io.tmpdir", this.folder.getRoot().getAbsolutePath());

		// Port 0 lets the system pick a free port, which is read back below to build base.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.getBytes(StandardCharsets.UTF_8);

			// Paths ending in .html get a text/html type, which the downloader refuses; all others
			// are served as audio/mpeg.
			exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
			// Sending the exact body length sets Content-Length; for a track path such as
			// /one/track.mp3 that is 14 bytes.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		this.server.start();
		this.base = "http://127.0.0.1:" + this.server.getAddress().getPort();

		this.broadcasts = new LocalBroadcasts("com.example.app.AudioCache.broadcast.DOWNLOADED",
		                                      "com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE",
		                                      "com.example.app.AudioCache.broadcast.ERROR");
		// The controller is kept so start commands can be delivered through withIntent and
		// startCommand.
		this.controller = Robolectric.buildService(AudioCacheService.class).create();
		this.service = this.controller.get();
	}

	@After
	public void tearDown() {
		this.server.stop(0);
	}

	private void download(String key, PendingIntent autoplay) {
		Intent intent = new Intent("com.example.app.AudioCache.action.DOWNLOAD").putExtra("com.example.app.extra.FROM_URI", key);

		if (autoplay != null) {
			// Autoplay extras are added only when a PendingIntent is given.
			intent.putExtra("com.example.app.extra.AUTOPLAY", true).putExtra("com.example.app.extra.AUTOPLAY_INTENT", autoplay);
		}
		this.controller.withIntent(intent).startCommand(0, 1);
	}

	private void runDownloader() {
		Intent intent = this.broadcasts.nextStarted(FileDownloader.class);

		Robolectric.buildService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
		// Broadcasts posted to the main looper are delivered only once it is idled.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void downloadsTwoTracksIntoTheCache() throws Exception {
		String one = this.base + "/one/track.mp3";
		String two = this.base + "/two/track.mp3";
		// An immutable PendingIntent whose broadcast, test.PLAY, shows that autoplay fired.
		PendingIntent autoplay = PendingIntent.getBroadcast(this.broadcasts.context, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		NotificationManager notifications = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);

		// The current cache file name, which the service passes on in the FILENAME extra of the
		// service it starts once the downloads end, as checked below.
		this.service.currentFileName = "downloads";
		download(one, autoplay);
		download(two, null);
		// After this first run the progress notification is still shown and autoplay has fired.
		runDownloader();

		Notification progress = shadowOf(notifications).getNotification(R.id.audio_download_notification);

		// The maximum progress is the content length: both paths are 14 bytes long.
		assertEquals(14, progress.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("track.mp3", progress.extras.getString(Notification.EXTRA_TEXT));
		// The autoplay PendingIntent sent test.PLAY as the first broadcast recorded.
		assertEquals("test.PLAY", shadowOf(this.broadcasts.context).getBroadcastIntents().get(0).getAction());

		runDownloader();

		for (String key : new String[] {one, two}) {
			String path = this.service.getFilePath(key);

			// Each file holds its own URL path, so the right body was written to the right file.
			assertArrayEquals(new java.net.URL(key).getPath().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(path).toPath()));
			assertTrue(this.service.isCached(key));
			assertEquals(CacheItem.CacheStatus.DOWNLOADED, this.service.getItem(key).status);
		}
		// Both keys end in track.mp3 yet map to different files.
		assertFalse(this.service.getFilePath(one).equals(this.service.getFilePath(two)));

		Intent downloaded = this.broadcasts.last("com.example.app.AudioCache.broadcast.DOWNLOADED");

		assertEquals(two, downloaded.getStringExtra("com.example.app.extra.FROM_URI"));
		assertEquals(this.service.getFilePath(two), downloaded.getStringExtra("com.example.app.extra.TO_PATH"));
		// With the queue empty, foreground mode ends and the progress notification is removed.
		assertTrue(shadowOf(this.service).isForegroundStopped());
		assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
		assertEquals("downloads", shadowOf(this.broadcasts.context).getNextStartedService().getStringExtra("com.example.app.extra.FILENAME"));

		// A key that is already cached is answered with ALREADY_IN_CACHE and does not bring back
		// foreground mode.
		download(one, null);

		assertEquals(one, this.broadcasts.last("com.example.app.AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra("com.example.app.extra.FROM_URI"));
		assertTrue(shadowOf(this.service).isForegroundStopped());
	}

	@Test
	public void unacceptableTypeIsAnError() {
		// Served as text/html.
		String page = this.base + "/page.html";

		download(page, null);
		runDownloader();

		assertNotNull(this.broadcasts.last("com.example.app.AudioCache.broadcast.ERROR"));
		// The refused item is marked ERROR, and no file is left at its path.
		assertEquals(CacheItem.CacheStatus.ERROR, this.service.getItem(page).status);
		assertFalse(new File(this.service.getFilePath(page)).exists());
	}

	@Test
	public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
		String key = this.base + "/elsewhere.mp3";
		String path = new File(this.service.getCacheDirectory(), "elsewhere.mp3").getAbsolutePath();
		// A finished download addressed to the cache file updated-a while the service's current
		// file is updated-b.
		Intent done = new Intent("com.example.app.FileDownloader.broadcast.DOWNLOADED")
			              .addCategory(Intent.CATEGORY_DEFAULT)
			              .putExtra("com.example.app.extra.FROM_URI", key)
			              .putExtra("com.example.app.extra.TO_PATH", path)
			              .putExtra("com.example.app.extra.AUDIO_CACHE_FILENAME", "updated-a");

		this.service.currentFileName = "updated-b";
		// Delivered through LocalBroadcastManager and handled once the main looper idles.
		LocalBroadcastManager.getInstance(this.service).sendBroadcast(done);
		shadowOf(Looper.getMainLooper()).idle();

		// The service hands the result to AudioCacheUpdater, which is run here on the test thread.
		Intent update = this.broadcasts.nextStarted(AudioCacheUpdater.class);

		Robolectric.buildService(AudioCacheUpdater.class, update).create().get().onHandleIntent(update);

		assertEquals(key, this.broadcasts.last("com.example.app.AudioCache.broadcast.DOWNLOADED").getStringExtra("com.example.app.extra.FROM_URI"));

		// Reading updated-a back shows the key recorded there as DOWNLOADED, at the path given in
		// the broadcast.
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.getMaxCacheSize(), null);

		try (InputStream in = new FileInputStream(this.service.getFileStreamPath("updated-a"))) {
			map.readFrom(in);
		}
		assertTrue(map.isCached(key));
		assertEquals(CacheItem.CacheStatus.DOWNLOADED, map.getItem(key).status);
		assertEquals(path, map.getFilePath(key));
	}
}
