/*
 * Runs as a background IntentService that loads, expands and saves one shared playlist on its
 * worker thread and reports each outcome by broadcast. onHandleIntent dispatches on the intent
 * action. A load reads a file through Playlist.PlaylistLoader and rejects it when too old; an
 * expansion appends tracks from resource arrays to the current playlist through
 * Playlist.PlaylistExpander and can then save; a save writes the current playlist. Each step
 * records a PlaylistStatus in a volatile field and in private SharedPreferences, so static helpers
 * can query progress from other components. Cancel requests are caught in onStartCommand, which
 * can run while the worker is busy.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317037_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD_PLAYLIST = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE_PLAYLIST = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND_PLAYLIST = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.CANCEL";
    private static final String BROADCAST_ERROR = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_LOADED = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_SAVED"; // NOI18N
    private static final String EXTRA_FILENAME = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME"; // NOI18N
    private static final String EXTRA_FILES_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILES_RES_ID"; // NOI18N
    private static final String EXTRA_TITLES_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TITLES_RES_ID"; // NOI18N
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID"; // NOI18N
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID"; // NOI18N
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS"; // NOI18N
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING"; // NOI18N
    private static final String EXTRA_STATUS = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day. The product fits in an int, so it does not
     * overflow before widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;

    /**
     * Name of the preferences file where setStatus stores the status name under PREFS_STATUS and
     * readStatus reads it back.
     */
    private static final String PREFS_NAME = "com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; once
     * set it stays true for this service instance.
     */
    private volatile boolean cancelled;
    /**
     * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
     * into EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the most recent loader or expander so that onStartCommand and onDestroy can cancel
     * work running on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it is shared across service instances and readable by other classes; this service
     * replaces it only after a successful load or expansion.
     */
    static private Playlist currentPlaylist;

    public Audio317037_PlaylistManager() {
        super("Audio317037_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only if the read succeeds and the file is not older than maxAgeMillis;
     * otherwise it returns null with the reason left in status. For example, with the one-day
     * default, a file saved 90,000,000 ms ago gives age > 86,400,000, so the status becomes STALE.
     * A maxAgeMillis of 0 or less disables the age check, and a save time in the future (negative
     * age) also counts as stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        // Assigned to the field before reading so that a cancel arriving during the read reaches
        // this loader.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // Captured before the read, so the time spent reading is not added to the age.
                long now = System.currentTimeMillis();

                store.read(this, filename);

                // On cancel the status is left as the caller set it; an error sets ERROR_LOADING.
                // Both return null.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                }
                else {
                    long age = now - store.savedTimeMillis;

                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        result = store.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException error) {
                // FileNotFoundException is a subclass of IOException, so this catch must stay
                // above the general one; a missing file yields NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException error) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the persisted status rather than the field, so any component with a ContextWrapper can
     * check progress. It gives UNKNOWN when nothing is stored; valueOf throws if the stored text
     * does not name a PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            if (prefs.contains(PREFS_STATUS)) {
                String statusName = prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist result) {
        Audio317037_PlaylistManager.currentPlaylist = result;
    }

    /**
     * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
     * broadcast, without touching storage. On success the status becomes SAVED and
     * BROADCAST_PLAYLIST_SAVED carries the filename. It is used both by the save action and after
     * an expansion.
     */
    private void savePlaylist(Playlist result, String filename) {
        if (result == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
        else {
            setStatus(PlaylistStatus.SAVING);

            // Replaces the field with a loader wrapping the playlist to write; onDestroy leaves it
            // uncancelled while the status is SAVING.
            store = new Playlist.PlaylistLoader(result);

            if (store == null) {
                return;
            }

            try {
                store.write(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();

                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);

                sendBroadcast(intent);
            } catch (IOException error ) {
                error.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field first, then persists the name with commit(), which writes synchronously,
     * so readStatus in other components sees the new state before the next step runs.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PREFS_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Receivers learn which failure happened from the current status name; the filename and the
     * requesting playlist id are added only when non-null.
     */
    private void broadcastError(String  filename, String requestor) {
        Intent intent = new Intent();

        intent.setAction(Audio317037_PlaylistManager.BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (requestor != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, requestor);
        }

        sendBroadcast(intent);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, so either check reports
     * busy during an expansion.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * An in-progress save is left to finish. Otherwise a running or queued loader is flagged
     * CANCELLED, and an active expander is cancelled in every case.
     */
    @Override
    public void onDestroy() {
        if (status == PlaylistStatus.SAVING) {
            // Can't cancel saving
        }
        else {
            if (store != null && (store.isRunning() || store.isQueued())) {
                store.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
            }
        }

        if (expander != null && (expander.isQueued() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time, so load, expand and
     * save requests never overlap.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Extract the parameters
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is written before the filename is validated, so isLoading reports true
                // as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, a one-day limit applies.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
                else {
                    // Load the playlist
                    final Playlist result = loadPlaylist(filename, maxAgeMillis);

                    // Cancellation is checked after loadPlaylist returns and overrides any result.
                    // A cancelled read returns null without changing the status, so this branch
                    // sets CANCELLED_LOADING. An expander still held from an earlier cancelled
                    // expansion also turns this load into a cancelled one.
                    if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                    else if (result != null) {
                        if (result != null) {
                            // Publish the loaded playlist and broadcast BROADCAST_PLAYLIST_LOADED
                            Intent updatedIntent = new Intent();

                            updatedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast, so receivers calling
                            // getCurrentPlaylist see the new list; loadPlaylist has already set
                            // FRESH.
                            setCurrentPlaylist(result);

                            updatedIntent.putExtra(EXTRA_FILENAME, filename);

                            sendBroadcast(updatedIntent);
                        }
                    }
                    else {
                        // The playlist wasn't loaded, so notify interested parties
                        Intent updatedIntent = new Intent();

                        updatedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        updatedIntent.putExtra(EXTRA_STATUS, status.name());
                        updatedIntent.putExtra(EXTRA_FILENAME, filename);

                        sendBroadcast(updatedIntent);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                Playlist result = null;
                Playlist currentPlaylist = getCurrentPlaylist();

                if (currentPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
                else {
                    // The id of the playlist being expanded goes into error broadcasts as
                    // EXTRA_PLAYLIST_ID.
                    final String requestor = currentPlaylist.id;
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving is requested only when the filename is not the empty string; a null
                    // filename still passes this test, and savePlaylist then rejects it with
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false;
                    // The four resource IDs default to 0 when absent, and 0 is not a valid
                    // resource ID, so callers must supply all four arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    // A cancel already received stops the expansion before any resource work is
                    // done.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requestor);
                        return;
                    }
                    else if (currentPlaylist != null) {
                        Resources res = getResources();

                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.name);

                            if (expander != null) {
                                String filesArray[] = res.getStringArray(filesResId);
                                String titlesArray[] = res.getStringArray(titlesResId);
                                String descriptionsArray[] = res.getStringArray(descriptionsResId);
                                String trackTypesArray[] = res.getStringArray(trackTypesResId);

                                // The metadata is copied so the expanded playlist keeps the
                                // source, category, genre and comment; the id and name go through
                                // the constructor.
                                Playlist.PlaylistExpander activeExpander = expander;
                                activeExpander.source = currentPlaylist.source;
                                activeExpander.category = currentPlaylist.category;
                                activeExpander.genre = currentPlaylist.genre;
                                activeExpander.comment = currentPlaylist.comment;

                                // build() produces a new Playlist, and currentPlaylist is replaced
                                // only further down, after the cancellation check.
                                result = activeExpander.expand(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }
                    }

                    // Cancellation is checked before the result, so a playlist built just before a
                    // cancel is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requestor);
                    }
                    else if (result != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        if (result != null) {
                            Intent updatedIntent = new Intent();

                            updatedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            updatedIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            // Published before the broadcast, which carries the new playlist's id.
                            setCurrentPlaylist(result);

                            updatedIntent.putExtra(EXTRA_PLAYLIST_ID, result.id);

                            sendBroadcast(updatedIntent);
                        }

                        // The save runs after the EXPANDED broadcast, so the status moves on to
                        // SAVING and then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, requestor);
                    }
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The save uses whatever playlist is current; if nothing has been loaded or
                // expanded, savePlaylist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final Playlist currentPlaylist = getCurrentPlaylist();
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    /**
     * This runs on the main thread before the intent is queued, so a cancel can reach work already
     * running on the worker thread. stopSelf then asks the service to stop, which leads to
     * onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
