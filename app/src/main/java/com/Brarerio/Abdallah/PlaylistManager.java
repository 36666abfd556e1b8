/*
 * Runs LOAD, EXPAND and SAVE requests one at a time on an IntentService worker thread and answers
 * each with a local broadcast, while CANCEL is acted on in onStartCommand on the main thread. The
 * current playlist passes between requests through a static field: LOAD and EXPAND replace it,
 * EXPAND and SAVE read it. Each step records a PlaylistStatus both in the status field, which goes
 * into ERROR and PLAYLIST_NOT_LOADED broadcasts, and in shared preferences, which the static
 * isLoading, isSaving and isExpanding read. The loader and expander fields are the handles that
 * CANCEL and onDestroy use to stop running work.
 */
package com.Brarerio.Abdallah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * This service executes playlist operations (load, expand, save) on a
 * separate thread, as requested by Intents. Results are reported through
 * local broadcasts.
 */

public class PlaylistManager extends IntentService {

    /**
     * Set in onCreate; broadcasts stay inside this app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Current status, also persisted in shared preferences.
     * If it is SAVING, onDestroy won't cancel the running loader.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because the worker thread writes it and the main thread cancels it in
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;

    /**
     * Static so it outlives this service instance, which is destroyed when its queue empties; a
     * later EXPAND or SAVE reads it from a new instance.
     */
    private static Playlist currentPlaylist; // Last loaded or expanded playlist

    /**
     * Checked by LOAD after loading and by EXPAND before expanding.
     */
    private volatile boolean cancelled;

    public PlaylistManager() {
        super("PlaylistManager");
    }

    /**
     * Builds an explicit LOAD intent aimed at this class; the caller still has to start the
     * service with it.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.action.LOAD",
                null, context, PlaylistManager.class);
        intent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", fileName);
        // Zero passes the "<= 0" test in loadPlaylist, so the cache file is accepted whatever its
        // age. An intent without this extra gets the 24 hour default instead.
        intent.putExtra("com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Load playlist stored in a cache file
     *
     * @param loadFileName  File name with playlist data
     * @param maxAgeMillisecs Max age of cache file; zero or less means no limit
     * @return the loaded playlist, or null if it could not be loaded or is stale
     */

    private Playlist loadPlaylist(String loadFileName, long maxAgeMillisecs) {
        Playlist loadedPlaylist = null;
        // Stored in the field before loading starts, so a CANCEL or onDestroy on the main thread
        // can reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long now = System.currentTimeMillis();
                loader.load(this, loadFileName);

                // A cancelled load or content that is no playlist falls through with a null result
                // and sets no status here.
                if (!loader.isCancelled() && (loader.state != Playlist.PlaylistLoader.LoadState.FAILED))
                {
                    // Age is measured from the start of this load. Example: a timestamp 3,600,000
                    // ms before now with the default limit of 86,400,000 ms is FRESH. A negative
                    // age, meaning the timestamp is in the future, counts as STALE unless there is
                    // no limit.
                    long age = now - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs))
                    {
                        // Copies the loader's playlist; the loader stays in the field until the
                        // next load or save replaces it.
                        loadedPlaylist = new Playlist(loader, this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(loadedPlaylist);
                    }
                    else {
                        // A file older than the limit, e.g. 90,000,000 ms old with the default
                        // 86,400,000, gives STALE and no playlist.
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnfe) {
                // Caught before IOException, of which it is a subclass, so a missing file is told
                // apart from a failed read.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return loadedPlaylist;
    }

    static PlaylistStatus readStatus(ContextWrapper context) {

        // UNKNOWN when no status was ever stored.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                // valueOf throws if the stored text is not a constant name; only saveStatus writes
                // this key.
                status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Shared by every action and broadcast name this class uses.
     */
    public static String getActionPrefix() {
        return "com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        // Lets another component supply the playlist that a later EXPAND or SAVE reads.
        PlaylistManager.currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String saveFileName) {
        boolean isSaved = false;
        if ((playlist != null) && (saveFileName != null) && !"".equals(saveFileName)) {
            // Set before the loader is replaced, so onDestroy leaves this save loader alone.
            setStatus(PlaylistStatus.SAVING);
            // Replaces any earlier loader, so a CANCEL now marks this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                // A cancel during the write does not throw, so SAVED is still reported once the
                // file was written.
                loader.save(this, saveFileName);
                isSaved = true;
                setStatus(PlaylistStatus.SAVED);
                // The SAVED broadcast carries only the file name.
                broadcastPlaylistSaved(saveFileName);
            } catch (IOException ioex) {
                ioex.printStackTrace();
            }
        }

        // Covers a null playlist, a null or empty file name, and an IOException.
        if (!isSaved) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // The file name goes into the broadcast only when it is not null.
            broadcastError(saveFileName, null);
        }
    }

    /**
     * The field feeds this instance's broadcasts; the preference lets the static isLoading,
     * isSaving and isExpanding answer from other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    private void broadcastPlaylistSaved(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", fileName);
        // broadcastManager is set in onCreate, which runs before any intent is handled.
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        // Must name the same preferences file as readStatus, or the static queries would not see
        // the status.
        SharedPreferences prefs = getSharedPreferences(
                "com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, which is acceptable because setStatus runs on the
                // worker thread.
                editor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Both extras are optional; receivers tell LOAD, EXPAND and SAVE errors apart by the STATUS
     * extra.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status at the time of the call, so callers set the error status before
        // broadcasting.
        intent.putExtra("com.example.audio.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            intent.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            intent.putExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the stored preference rather than a live instance, so they answer even when no
     * PlaylistManager exists, with the last status any instance wrote.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        // While expanding, both isLoading and isSaving report true.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // Cancel pending work, except a running save
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                // Only unfinished work is cancelled; completed or failed loaders are left as they
                // are.
                if ((loader.state == Playlist.PlaylistLoader.LoadState.PENDING)
                        || (loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
                    // The worker's load loop checks this between chunks and stops reading.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled even during a save.
        if (expander != null) {
            if ((expander.state == Playlist.PlaylistExpander.ExpandState.PENDING)
                    || (expander.state == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
                // addTracks checks for this between tracks, so an expansion in progress stops at
                // the next track.
                expander.cancel();
            }
        }

        super.onDestroy();
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and sends no broadcast.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is stored before the file name is checked, so isLoading is briefly true
                // even for a bad request.
                setStatus(PlaylistStatus.LOADING);
                final String loadFileName = intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME");
                // 86400*1000 = 86,400,000 fits in an int before it is widened to long.
                long maxAgeMillisecs = intent.getLongExtra("com.example.audio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400*1000); // Default 24 hrs
                // A bad name reports ERROR_LOADING without touching any file.
                if ((loadFileName == null) || "".equals(loadFileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(loadFileName, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(loadFileName, maxAgeMillisecs);

                // A cancel wins even over a successful load: currentPlaylist is not replaced and
                // no PLAYLIST_LOADED is sent, although AudioService has already been told in
                // loadPlaylist.
                if (cancelled
                        || (loader != null) && loader.isCancelled()
                        || (expander != null) && expander.isCancelled()) {
                    // expander here is the one left from any earlier EXPAND in this instance, so
                    // its cancellation also counts for this load.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(loadFileName, null);
                    return;
                }

                // Null after a stale, missing, unreadable or unparsable file.
                if (loadedPlaylist != null) {
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Set before sending so that receivers calling getCurrentPlaylist see the new
                    // playlist.
                    PlaylistManager.currentPlaylist = loadedPlaylist;
                    // PLAYLIST_LOADED carries the file name and the playlist's id; the playlist
                    // itself is available from getCurrentPlaylist.
                    broadcast.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", loadFileName);
                    broadcast.putExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader
                // FAILED.
                broadcast.putExtra("com.example.audio.PlaylistManager.extra.STATUS", status.name());
                broadcast.putExtra("com.example.audio.PlaylistManager.extra.FILENAME", loadFileName);
                broadcastManager.sendBroadcast(broadcast);
                return;
            }
            if ("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Needs a playlist from an earlier LOAD or EXPAND, or one given to
                // setCurrentPlaylist.
                Playlist loadingPlaylist = PlaylistManager.getCurrentPlaylist();

                // Without one, ERROR_EXPANDING is sent with neither file name nor playlist id.
                if (loadingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String loadingPlaylistId = loadingPlaylist.id;

                Resources resources = null;
                Playlist updatedPlaylist = null;

                // Each extra must name a string-array resource; absent extras default to 0.
                final int filesResId = intent.getIntExtra("com.example.audio.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.example.audio.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.example.audio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int tracktypesResId = intent.getIntExtra("com.example.audio.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                final String saveExpandedFileName = intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME");
                // A null file name passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                final boolean expandAndSave = (!"".equals(saveExpandedFileName))
                        && intent.getBooleanExtra("com.example.audio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                // A CANCEL received earlier in this instance ends the request here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadingPlaylist.id);
                    return;
                } else if ((resources = getResources()) != null) {
                    // A new expander each time, kept in the field so CANCEL and onDestroy can stop
                    // it.
                    expander = new Playlist.PlaylistExpander(loadingPlaylist.id, loadingPlaylist.title);
                    if (expander != null) {
                        // An id naming no string array, such as the default 0, makes
                        // getStringArray throw Resources.NotFoundException.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] tracktypes = resources.getStringArray(tracktypesResId);
                        // Only the header fields are copied: the current playlist's tracks are
                        // not, so the expanded playlist holds just the tracks from the four
                        // arrays.
                        expander.description = loadingPlaylist.description;
                        expander.imageUrl = loadingPlaylist.imageUrl;
                        expander.author = loadingPlaylist.author;
                        expander.link = loadingPlaylist.link;
                        // addTracks stops early once cancelled, and build still returns the
                        // partial playlist, which the check below discards.
                        updatedPlaylist = expander.addTracks(files, titles, descriptions, tracktypes).build();

                    }
                }
                // A CANCEL may arrive from the main thread while tracks are being added, so this
                // is checked after build.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadingPlaylistId);
                    return;
                }

                // Null here only when getResources gave null.
                if (updatedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService hears of the expansion before PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(updatedPlaylist);
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // Replaced before the broadcast, for the same reason as after a load.
                    PlaylistManager.currentPlaylist = updatedPlaylist;
                    // Unlike PLAYLIST_LOADED, this broadcast carries no file name.
                    broadcast.putExtra("com.example.audio.PlaylistManager.extra.PLAYLIST_ID", updatedPlaylist.id);
                    broadcastManager.sendBroadcast(broadcast);
                    // The save runs after EXPANDED is broadcast, so the status moves on to SAVING
                    // and then SAVED or ERROR_SAVING.
                    if (expandAndSave) {
                        savePlaylist(updatedPlaylist, saveExpandedFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, loadingPlaylistId);
                }
                return;
            }
            if ("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.action.SAVE".equals(action)) {
                // Stored before the request is checked; savePlaylist stores it again when the
                // request is valid.
                setStatus(PlaylistStatus.SAVING);
                Playlist savingPlaylist = PlaylistManager.getCurrentPlaylist();
                String playlistToSave = intent.getStringExtra("com.example.audio.PlaylistManager.extra.FILENAME");
                // With no current playlist or no file name, savePlaylist reports ERROR_SAVING.
                savePlaylist(savingPlaylist, playlistToSave);
                return;
            }
            // Cancelling is handled in onStartCommand
            if ("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.action.CANCEL".equals(action)) ;
        }
    }

    /**
     * Volatile for the same reason as loader: written on the worker thread, cancelled from the
     * main thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // onStartCommand runs on the main thread before the intent is queued, so a CANCEL
            // takes effect while an earlier intent is still running in onHandleIntent. The
            // cancelled flag then stays true for this service instance, and queued LOAD and EXPAND
            // intents report cancellation. SAVE does not check it.
            if ("com.example.audio.Audioplayer_1592461600_709a719d46.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Marked cancelled even during a SAVE, unlike in onDestroy; the save's write
                    // still finishes and is reported as SAVED.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // The superclass queues every intent for onHandleIntent, including CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }
}
