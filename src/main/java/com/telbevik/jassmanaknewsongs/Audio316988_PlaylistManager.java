/*
 * Background service that loads, expands and saves one playlist per queued request, reporting each
 * outcome by broadcast. The static currentPlaylist carries a successful load or expand into later
 * expand and save requests, so expanding needs an earlier load or setCurrentPlaylist. Every status
 * change goes through setStatus, which also persists it in private preferences so that the static
 * is* queries can read it from other components. Cancel requests arrive in onStartCommand on the
 * main thread while onHandleIntent may be busy on the worker thread, so the shared fields are
 * volatile.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio316988_PlaylistManager extends IntentService {

	/**
	 * Mirrors the last value given to setStatus; broadcastError and the not-loaded broadcast send
	 * its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load and each save, so cancellation reaches whichever read or write ran
	 * last.
	 */
	private volatile Playlist.PlaylistLoader playlistStore;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by a cancel request and never cleared in this class, so later loads and expands in the
	 * same service instance report as cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * Static, so it outlives individual service instances while the process lives.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns UNKNOWN when the preferences or the STATUS key are absent; otherwise it returns the
	 * name last written by setStatus.
	 */
	static PlaylistStatus getStatus (ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Retrieve the current status of the playlist manager from the application's preferences.
		SharedPreferences prefs = contextWrapper.getSharedPreferences("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager", Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist (Playlist currentPlaylist) {
		Audio316988_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	public Audio316988_PlaylistManager() {
		super("Audio316988_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * While SAVING, the loader is left alone so a write in progress finishes; the expander is
	 * cancelled in every state.
	 */
	@Override
	public void onDestroy() {

		// If we have asynchronous activities running then cancel them before 
		// terminating the service.

		if (status != PlaylistStatus.SAVING) {
			if (playlistStore != null) {
				if (playlistStore.isRunning() || playlistStore.isQueued()) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
				}
			}
		}

		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isQueued()) 
				playlistExpander.cancel();
		}

		super.onDestroy();
	}


	/**
	 * Runs on the main thread before the intent is queued, so a cancel can stop work already in
	 * onHandleIntent. The cancel intent is still queued afterwards, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// Flag that the current request should be cancelled.
		if (intent != null) {
			String action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;

				if (playlistStore != null) {
					playlistStore.cancelMode = Playlist.PlaylistLoader.LoadCancelMode.CANCELLED;
				}

				if (playlistExpander != null) {
					playlistExpander.cancel();
				}

				this.stopSelf(); 
			}
		}


		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Playlist pl;
		Intent broadcastIntent;

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the absence of the extra gives this default, 86,400,000 ms; the age test
				// treats a value of 0 or below as "any age".
				long maxAgeInMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 24 * 1000)); // Defaults to 24 hours.

				// Make sure that the parameters for the requested action have
				// been specified.
				if ((filename == null) || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return; 
				}

				// Load the playlist and let any interested callers know that it has finished.

				pl = loadPlaylist(filename, maxAgeInMillisecs);

				// Cancellation is checked before the result, so a cancelled load reports
				// CANCELLED_LOADING even if a playlist was built.
				if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (this.playlistExpander != null && this.playlistExpander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
				} else if (pl != null){
					if (pl != null) {
						// Let any interested people know that the playlist
						// has been loaded successfully.

						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_LOADED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist changes only on a successful load; status is already
						// FRESH from loadPlaylist.
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcastIntent);
					}
				} else {
					// The not-loaded broadcast carries the reason that loadPlaylist left in
					// status, such as NOT_FOUND, STALE or ERROR_LOADING.
					broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(broadcastIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Resources res = this.getResources();
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				Playlist oldPlaylist = currentPlaylist;

				// Expanding always starts from the current playlist; without one, an error
				// broadcast goes out with neither extra.
				if (oldPlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}

				String playlistUrl = oldPlaylist.id;

				// Get the resource IDs and values parameters for the playlist to expand.

				int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing filename still passes this test, because the empty-string comparison
				// is false for null; savePlaylist then rejects it with ERROR_SAVING.
				boolean doSave = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

				// If we have been cancelled then don't do anything.
				if (cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, oldPlaylist.id);
					pl = null; 
					return;
				} else if (oldPlaylist == null) {
					pl = null;
				} else if (res == null) {
					pl = null;
				} else {

					// Stored in the field before expanding so that onStartCommand and onDestroy
					// can cancel it midway. The source, genre, category and comment of the old
					// playlist are copied onto it.
					playlistExpander = new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
					if (playlistExpander != null) {

						// Get the string arrays.
						files = res.getStringArray(filesResourceId);
						titles = res.getStringArray(titlesResourceId);
						descriptions = res.getStringArray(descriptionsResourceId);
						trackTypes = res.getStringArray(trackTypesResourceId);

						// Expand the playlist.
						Playlist.PlaylistExpander expander = playlistExpander;
						expander.source = oldPlaylist.source;
						expander.genre = oldPlaylist.genre;
						expander.category = oldPlaylist.category;
						expander.comment = oldPlaylist.comment;
						pl = expander.expand(files, titles, descriptions, trackTypes).build();

					} else {
						pl = null;  
					}
				}

				// As with loading, cancellation takes priority over a built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// Let the rest of the application know that the expansion was cancelled.

					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistUrl);
				} else if (pl != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					if (pl != null) {
						broadcastIntent = new Intent();
						broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED_BROADCAST);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

						// currentPlaylist is replaced before the optional save, so the save writes
						// the expanded list.
						currentPlaylist = pl;
						broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, pl.id);
						sendBroadcast(broadcastIntent);	
					}

					// The save runs after the EXPANDED broadcast, so status then moves on to
					// SAVING and then SAVED or ERROR_SAVING.
					if (doSave) {
						this.savePlaylist(pl, filename);
					}
				} else {
					// Let the rest of the application know that the expansion
					// of the playlist failed.

					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistUrl);
				}

			} else if (ACTION_SAVE.equals(action)) {
				// Flag that we are saving the current playlist.
				this.setStatus(PlaylistStatus.SAVING);

				// Get the filename for the file to save to.
				String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Save the playlist.
				this.savePlaylist(currentPlaylist, filename);
			} else if (Audio316988_PlaylistManager.ACTION_CANCEL.equals(action)) {
				// The action is handled in the onStartCommand method.
			}
		}
	}


	/**
	 * Returns a playlist only when the file reads completely and is young enough. It leaves status
	 * FRESH, STALE, NOT_FOUND or ERROR_LOADING; if the read was cancelled, status stays LOADING
	 * and null is returned.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeInMillisecs) {
		Playlist newPlaylist = null;

		// Load in the specified file.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null) {
			try {

				// Load in the playlist file if it was created within a specified period of time.
				long lastWriteDateInMillisecs;

				// This is the current time, taken before reading, and it is compared with the save
				// time stored in the file.
				lastWriteDateInMillisecs = System.currentTimeMillis();
				playlistStore.read(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
					long timeFromSaveInMillisecs = lastWriteDateInMillisecs - playlistStore.savedTimeMillis;

					// Example: saved 10 h ago with a 24 h limit gives 36,000,000 ≤ 86,400,000, so
					// FRESH. A save time in the future gives a negative age, so STALE.
					if ((maxAgeInMillisecs <= 0L) || ((timeFromSaveInMillisecs >= 0L) && (timeFromSaveInMillisecs <= maxAgeInMillisecs))) {
						newPlaylist = playlistStore.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				} else if (playlistStore.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// The file doesn't exist.
				this.setStatus(PlaylistStatus.NOT_FOUND);
				newPlaylist = null;

			} catch (IOException ex) {
				ex.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
				newPlaylist = null;
			}
		}

		return newPlaylist;
	}

	/**
	 * On success it sets SAVED, broadcasts the filename and returns. Bad arguments or an
	 * IOException fall through to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist (Playlist pl, String filename) {
		// Make sure that the parameters for the requested action have
		// been specified.
		if ((pl != null) && (filename != null) && (!"".equals(filename))) {
			this.setStatus(PlaylistStatus.SAVING);
			// Kept in playlistStore so a cancel request can reach the write.
			playlistStore = new Playlist.PlaylistLoader(pl);

			if (playlistStore == null)
				return;

			try {
				playlistStore.write(this, filename);
				this.setStatus(PlaylistStatus.SAVED);

				// Let any interested people know that the action has been
				// completed successfully and that we have saved the playlist
				// to a new file.

				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction(ACTION_PLAYLIST_SAVED_BROADCAST);
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

				broadcastIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(broadcastIntent);	

				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * commit() writes synchronously, so getStatus in another component sees the new value as soon
	 * as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences preferences = this.getSharedPreferences("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}

	}

	/**
	 * Extras are added only when present: load and save errors carry the filename, and expand
	 * errors carry the playlist id.
	 */
	private void broadcastError(String filename, String url) {
		// Let rest of the application know that something went wrong 
		// when the service was running so that it can react accordingly.

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());

		if (filename != null)
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);

		if (url != null)
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, url);

		sendBroadcast(broadcastIntent);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Expanding also counts as loading for callers of this query.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// Expanding also counts as saving, since an expand request can end in a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	// Broadcasts
	final static String ACTION_ERROR_BROADCAST = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.ERROR";
	final static String ACTION_PLAYLIST_LOADED_BROADCAST = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_LOADED";
	final static String ACTION_PLAYLIST_NOT_LOADED_BROADCAST = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	final static String ACTION_PLAYLIST_EXPANDED_BROADCAST = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	final static String ACTION_PLAYLIST_SAVED_BROADCAST = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Intent actions
	final static String ACTION_LOAD = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.LOAD";
	final static String ACTION_SAVE = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.SAVE";
	/**
	 * Handled in onStartCommand; onHandleIntent ignores it.
	 */
	final static String ACTION_CANCEL = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.CANCEL";
	final static String ACTION_EXPAND = "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.EXPAND";

	// Intent extras
	final static String EXTRA_FILENAME = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME";
	final static String EXTRA_FILES_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILES_RES_ID";
	final static String EXTRA_TITLES_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TITLES_RES_ID";
	final static String EXTRA_DESCRIPTIONS_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	final static String EXTRA_TRACK_TYPES_RES_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	final static String EXTRA_SAVE_AFTER_EXPANDING = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	final static String EXTRA_STATUS = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS";
	final static String EXTRA_PLAYLIST_ID = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.PLAYLIST_ID";
	final static String EXTRA_MAX_AGE_MILLISECS = "com.telbevik.jassmanaknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS";
}
