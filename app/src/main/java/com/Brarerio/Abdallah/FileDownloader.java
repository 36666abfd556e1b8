/*
 * Handles download requests on an IntentService worker thread, one at a time: it opens an HTTP
 * connection, rejects non-2xx codes and listed MIME types, streams the body into the file and
 * reports progress at most every 250 ms. Every outcome goes out through broadcast, which the
 * cache's loader, saver and updater also use, so each reply carries the request's extras.
 */
package com.Brarerio.Abdallah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread, one intent at a time. Every broadcast it
 * sends carries the extras it was started with: DOWNLOADING, PROGRESS (PROGRESS_BYTES,
 * TOTAL_BYTES), then DOWNLOADED, or ERROR with ERROR_MESSAGE and no file left behind.
 */
public class FileDownloader extends IntentService {

	private static final long PROGRESS_INTERVAL_MILLIS = 250;

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}

		String uri = intent.getStringExtra("com.example.app.extra.FROM_URI");
		String path = intent.getStringExtra("com.example.app.extra.TO_PATH");
		String accept = intent.getStringExtra("com.example.app.extra.ACCEPT_HEADER");
		ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.example.app.extra.UNACCEPTABLE_MIME_TYPES");
		File file = new File(path);
		HttpURLConnection connection = null;

		// Sent before connecting, so receivers see DOWNLOADING even for a request that fails at
		// once.
		broadcast(this, intent, "com.example.app.FileDownloader.broadcast.DOWNLOADING");

		try {
			connection = (HttpURLConnection) new URL(uri).openConnection();
			connection.setConnectTimeout(30000);
			connection.setReadTimeout(30000);

			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}

			int code = connection.getResponseCode();

			// Any code outside 200 to 299, such as 404, becomes an ERROR broadcast through the
			// catch below.
			if ((code < 200) || (code >= 300)) {
				throw new IOException("HTTP " + code + " for " + uri);
			}

			String type = connection.getContentType();

			if (type != null) {
				// Parameters are dropped before the exact match: "audio/mpeg; charset=x" is
				// checked as "audio/mpeg".
				type = type.split(";")[0].trim();

				if ((unacceptableMimeTypes != null) && unacceptableMimeTypes.contains(type)) {
					throw new IOException("Unacceptable type " + type + " for " + uri);
				}
			}

			// getContentLength gives -1 when the length is unknown, so TOTAL_BYTES is then 0.
			long totalBytes = Math.max(connection.getContentLength(), 0);
			long progressBytes = 0;
			// Starting at 0 makes the first chunk always send a PROGRESS.
			long lastProgressTime = 0;
			byte[] buffer = new byte[8192];

			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				for (int count; (count = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, count);
					progressBytes += count;

					long now = System.currentTimeMillis();

					if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
						lastProgressTime = now;

						// A copy, so the byte counts never reach the request intent or later
						// broadcasts.
						broadcast(this, new Intent(intent)
							          .putExtra("com.example.app.extra.PROGRESS_BYTES", progressBytes)
							          .putExtra("com.example.app.extra.TOTAL_BYTES", totalBytes),
						          "com.example.app.FileDownloader.broadcast.PROGRESS");
					}
				}
			}

			broadcast(this, intent, "com.example.app.FileDownloader.broadcast.DOWNLOADED");
		} catch (IOException | RuntimeException e) {
			// Removes a partly written file; a failed delete is ignored.
			file.delete();

			broadcast(this, new Intent(intent).putExtra("com.example.app.extra.ERROR_MESSAGE", String.valueOf(e.getMessage())),
			          "com.example.app.FileDownloader.broadcast.ERROR");
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	/**
	 * Sends a local broadcast of the action with all of the request's extras; the cache's other
	 * services answer the same way.
	 */
	static void broadcast(Context context, Intent request, String action) {
		Intent intent = new Intent(action);

		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A receiver can match a reply to its request by any extra it sent.
		intent.putExtras(request);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
}
