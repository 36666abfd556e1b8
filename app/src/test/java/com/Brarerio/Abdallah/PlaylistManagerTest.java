/*
 * Tests PlaylistManager by calling onHandleIntent directly on the created service, so each request
 * runs on the test thread and finishes before the assertions. Results are read from the local
 * broadcasts the manager sends, together with the static current playlist and
 * AudioService.playlist. setUp builds a fresh LocalBroadcasts before the service, so broadcasts
 * left by earlier tests are not seen. Playlist files are written to and read from the
 * application's private file storage.
 */
package com.Brarerio.Abdallah;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Action names are this prefix plus "action." and broadcast names are this prefix plus
     * "broadcast."; if these differ from what PlaylistManager sends, last returns null.
     */
    private static final String PREFIX = "com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.";
    private static final String FILENAME = "com.example.audio.PlaylistManager.extra.FILENAME";

    private LocalBroadcasts broadcasts;
    private Context context;
    private ServiceController<PlaylistManager> controller;
    private PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // Registers only for the five broadcasts the tests read, so any other action the manager
        // sends is not recorded.
        broadcasts = new LocalBroadcasts(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
                PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
        context = broadcasts.context;
        // create() runs onCreate but delivers no start command, so the only requests that run are
        // those the tests pass in.
        controller = Robolectric.buildService(PlaylistManager.class).create();
        manager = controller.get();
    }

    /**
     * What the manager's worker thread does with an intent the host queued.
     */
    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
    }

    private static Intent intent(String action) {
        return new Intent(PREFIX + "action." + action);
    }

    /**
     * A one-track playlist with the given id, used both as the content of saved files and as the
     * current playlist.
     */
    private static Playlist expanded(String id) {
        return new Playlist.PlaylistExpander(id, "Title")
                .addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {"First"}, new String[] {"audio/mpeg"})
                .build();
    }

    @Test
    public void loadReportsWhatItFinds() throws Exception {
        new Playlist.PlaylistLoader(expanded("saved")).save(context, "fresh.json");

        handle(PlaylistManager.createLoadIntent(context, "fresh.json"));

        assertEquals("saved", broadcasts.last(PREFIX + "broadcast.PLAYLIST_LOADED").getStringExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID"));
        assertEquals("saved", AudioService.playlist.id);
        assertEquals("a.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(0).file);

        // Sleeping 5 ms makes fresh.json older than the 1 ms MAX_AGE_MILLISECS passed next, so the
        // load is expected to report STALE rather than load the file.
        Thread.sleep(5);
        handle(intent("LOAD").putExtra(FILENAME, "fresh.json").putExtra("com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 1L));
        assertEquals("STALE", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));

        handle(intent("LOAD").putExtra(FILENAME, "absent.json"));
        assertEquals("NOT_FOUND", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));

        // Writes a JSON array of numbers instead of a saved playlist. The test expects status
        // LOADING and the loading flag still set afterward, while the saving and expanding flags
        // stay clear.
        try (OutputStream out = context.openFileOutput("garbled.json", Context.MODE_PRIVATE)) {
            out.write("[1, 2]".getBytes(StandardCharsets.UTF_8));
        }
        handle(intent("LOAD").putExtra(FILENAME, "garbled.json"));
        assertEquals("LOADING", broadcasts.last(PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));
        assertTrue(PlaylistManager.isLoading(manager));
        assertFalse(PlaylistManager.isSaving(manager));
        assertFalse(PlaylistManager.isExpanding(manager));

        // An empty filename is expected to end on the ERROR broadcast with ERROR_LOADING, not as
        // NOT_FOUND.
        handle(intent("LOAD").putExtra(FILENAME, ""));
        assertEquals("ERROR_LOADING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void expandAndSaveWritesTheArraysTracks() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();

        PlaylistManager.setCurrentPlaylist(expanded("list"));
        // Adds tracks from the four string-array resources to the current playlist. Because
        // SAVE_AFTER_EXPANDING is true, it then writes the result to expanded.json and sends both
        // the expanded and saved broadcasts.
        handle(intent("EXPAND").putExtra(FILENAME, "expanded.json")
                .putExtra("com.example.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true)
                .putExtra("com.example.audio.PlaylistManager.extra.FILES_RES_ID", R.array.playlist_track_files)
                .putExtra("com.example.audio.PlaylistManager.extra.TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra("com.example.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra("com.example.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.playlist_track_types));

        assertNotNull(broadcasts.last(PREFIX + "broadcast.PLAYLIST_EXPANDED"));
        assertEquals("expanded.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(FILENAME));
        assertSame(PlaylistManager.getCurrentPlaylist(), AudioService.playlist);

        // Reads the file back with a new loader, so the checks below test what was written rather
        // than the playlist held in memory.
        loader.load(context, "expanded.json");
        Playlist saved = new Playlist(loader, context);
        assertEquals("list", saved.id);
        assertEquals(2, saved.tracks.size());
        assertEquals("Track 2", saved.tracks.get(1).title);
        assertEquals("audio/mpeg", saved.tracks.get(1).type);

        // SAVE with no playlist extra is expected to write the current, already expanded playlist
        // under the new name.
        handle(intent("SAVE").putExtra(FILENAME, "again.json"));
        assertEquals("again.json", broadcasts.last(PREFIX + "broadcast.PLAYLIST_SAVED").getStringExtra(FILENAME));

        // With no current playlist, EXPAND has nothing to work on and is expected to report
        // ERROR_EXPANDING.
        PlaylistManager.setCurrentPlaylist(null);
        handle(intent("EXPAND"));
        assertEquals("ERROR_EXPANDING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));
    }

    @Test
    public void cancelStopsQueuedLoadsAndExpands() throws Exception {
        new Playlist.PlaylistLoader(expanded("queued")).save(context, "queued.json");

        // CANCEL goes through startCommand, the way the host delivers an intent, not through
        // onHandleIntent. The load and the expand handled after it are each expected to report
        // cancellation instead of doing their work.
        controller.withIntent(intent("CANCEL")).startCommand(0, 1);
        manager.onHandleIntent(PlaylistManager.createLoadIntent(context, "queued.json"));

        assertEquals("CANCELLED_LOADING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));

        // A current playlist is set so that the expand can fail only because of the cancel, not
        // because there is no playlist as in the expand test.
        PlaylistManager.setCurrentPlaylist(expanded("queued"));
        manager.onHandleIntent(intent("EXPAND"));

        assertEquals("CANCELLED_EXPANDING", broadcasts.last(PREFIX + "broadcast.ERROR").getStringExtra("com.example.audio.PlaylistManager.extra.STATUS"));
    }
}
