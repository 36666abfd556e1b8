/*
 * Holds playlist data with JSON conversion in both directions, used by two worker helpers.
 * PlaylistLoader reads a file into a new Playlist or writes a given one, tracking progress in a
 * volatile state the playlist manager can set to CANCELLED from another thread. PlaylistExpander
 * builds a fresh Playlist from an id, a title and track arrays, copying its header fields in at
 * build. Neither helper throws on cancellation: callers read state afterwards.
 */
package com.Brarerio.Abdallah;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it as JSON in an app private file,
 * with the time it was saved; PlaylistExpander builds one from arrays of track data.
 */
public class Playlist {

    /**
     * All four fields are required keys in the saved JSON.
     */
    public static class Track {
        public String file = "";
        public String title = "";
        public String description = "";
        public String type = "";
    }

    public String id = "";
    public String title = "";
    public String description = "";
    public String imageUrl = "";
    public String author = "";
    public String link = "";
    /**
     * Final, so copies add to it; the loading constructor shares Track objects with the loader's
     * playlist.
     */
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Only fromJson and PlaylistExpander create empty playlists.
     */
    private Playlist() {
    }

    /**
     * The playlist that the loader has read.
     */
    public Playlist(PlaylistLoader loader, Context context) {
        // Needs a loader that holds a playlist, from a completed load or the saving constructor;
        // otherwise loaded is null and this throws NullPointerException.
        Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.title = loaded.title;
        this.description = loaded.description;
        this.imageUrl = loaded.imageUrl;
        this.author = loaded.author;
        this.link = loaded.link;
        this.tracks.addAll(loaded.tracks);
    }

    /**
     * The keys here must match those fromJson reads.
     */
    private JSONObject toJson() throws JSONException {
        JSONArray trackArray = new JSONArray();
        for (Track track : tracks) {
            trackArray.put(new JSONObject()
                    .put("file", track.file)
                    .put("title", track.title)
                    .put("description", track.description)
                    .put("type", track.type));
        }
        return new JSONObject()
                .put("id", id)
                .put("title", title)
                .put("description", description)
                .put("imageUrl", imageUrl)
                .put("author", author)
                .put("link", link)
                .put("tracks", trackArray);
    }

    /**
     * Every key is required: a missing one throws JSONException, which load turns into FAILED.
     */
    private static Playlist fromJson(JSONObject object) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = object.getString("id");
        playlist.title = object.getString("title");
        playlist.description = object.getString("description");
        playlist.imageUrl = object.getString("imageUrl");
        playlist.author = object.getString("author");
        playlist.link = object.getString("link");
        JSONArray trackArray = object.getJSONArray("tracks");
        for (int i = 0; i < trackArray.length(); i++) {
            JSONObject trackObject = trackArray.getJSONObject(i);
            Track track = new Track();
            track.file = trackObject.getString("file");
            track.title = trackObject.getString("title");
            track.description = trackObject.getString("description");
            track.type = trackObject.getString("type");
            playlist.tracks.add(track);
        }
        return playlist;
    }

    /**
     * Holds one playlist and its save time; load and save set RUNNING and finish moves only
     * RUNNING to DONE, so a CANCELLED set during the work remains.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED,
            FAILED
        }

        /**
         * Volatile: the playlist manager cancels from the main thread while its worker loads.
         */
        public volatile LoadState state = LoadState.PENDING;

        /**
         * When the loaded or saved file was saved, in milliseconds since the epoch.
         */
        public long timestamp;

        private Playlist playlist;

        public PlaylistLoader() {
        }

        /**
         * For saving; a loader made without a playlist has none until a load succeeds.
         */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException when it can't be read; content that is no playlist ends FAILED
         */
        public void load(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                byte[] buffer = new byte[8192];
                // A cancel is noticed between 8 KB chunks, so a long read stops early.
                for (int count; (count = in.read(buffer)) > 0 && !isCancelled(); ) {
                    bytes.write(buffer, 0, count);
                }
            }
            // A cancelled load returns quietly, keeping any earlier playlist and timestamp.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject object = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                // timestamp is set before the playlist is parsed, so a bad playlist leaves the new
                // timestamp with state FAILED.
                timestamp = object.getLong("timestamp");
                playlist = fromJson(object.getJSONObject("playlist"));
                finish();
            } catch (JSONException e) {
                // Malformed content does not throw, so callers must check for FAILED.
                state = LoadState.FAILED;
            }
        }

        /**
         * Writes the playlist, stamped with the time of saving.
         */
        public void save(Context context, String fileName) throws IOException {
            state = LoadState.RUNNING;
            // Stamped before writing, so timestamp changes even when the write fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                JSONObject object = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("playlist", playlist.toJson());
                out.write(object.toString().getBytes(StandardCharsets.UTF_8));
                // A cancel during the write leaves CANCELLED although the file was written.
                finish();
            } catch (JSONException e) {
                // Unlike load, JSON failures are rethrown as IOException after FAILED is set.
                state = LoadState.FAILED;
                throw new IOException(e);
            }
        }

        private void finish() {
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }
    }

    /**
     * Each call to addTracks appends, and build fills in the header fields, so values set on the
     * expander before build count.
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING,
            RUNNING,
            DONE,
            CANCELLED
        }

        /**
         * Volatile: the playlist manager cancels from the main thread while its worker expands.
         */
        public volatile ExpandState state = ExpandState.PENDING;

        public String description = "";
        public String imageUrl = "";
        public String author = "";
        public String link = "";

        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String id, String title) {
            playlist.id = id;
            playlist.title = title;
        }

        /**
         * Adds a track for each file, item by item from the four arrays, until cancelled.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING becomes RUNNING, so an expander cancelled first adds no tracks.
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
            }
            // The arrays are matched by index up to files.length: 3 files with 2 titles add two
            // tracks, then titles[2] throws ArrayIndexOutOfBoundsException.
            for (int i = 0; (i < files.length) && !isCancelled(); i++) {
                Track track = new Track();
                track.file = files[i];
                track.title = titles[i];
                track.description = descriptions[i];
                track.type = types[i];
                playlist.tracks.add(track);
            }
            return this;
        }

        public Playlist build() {
            playlist.description = description;
            playlist.imageUrl = imageUrl;
            playlist.author = author;
            playlist.link = link;
            // A cancelled expander stays CANCELLED yet still returns the partly filled playlist.
            if (state != ExpandState.CANCELLED) {
                state = ExpandState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
