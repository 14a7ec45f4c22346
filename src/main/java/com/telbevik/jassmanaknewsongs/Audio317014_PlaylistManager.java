/*
 * Runs playlist jobs one at a time on a background thread: LOAD reads a saved playlist file,
 * EXPAND rebuilds the current playlist with tracks from string-array resources and can then save
 * it, and SAVE writes the current playlist to a file. CANCEL is caught in onStartCommand on the
 * main thread, which flags the running loader or expander so the job in progress can stop. Each
 * step stores its status in private shared preferences, so the static query methods can read it
 * from any context. Results go out as broadcasts, and the static current playlist is replaced
 * before a success broadcast is sent.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.telbevik.jassmanaknewsongs.Playlist.PlaylistExpander;
import com.telbevik.jassmanaknewsongs.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317014_PlaylistManager extends IntentService {
	
	/**
	 * Written on the main thread by onStartCommand and read by the worker in onHandleIntent, so
	 * volatile makes the change visible; once set, it stays true for this instance.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last value given to setStatus; the error and not-loaded broadcasts
	 * report it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Holds the latest loader and expander so that onStartCommand and onDestroy can cancel them
	 * from another thread.
	 */
	private volatile PlaylistLoader loader;
	private volatile PlaylistExpander expander;
	
	/**
	 * Static so it outlives the service; LOAD and EXPAND replace it only on success, and EXPAND
	 * and SAVE read it.
	 */
	private static Playlist currentPlaylist;

	public Audio317014_PlaylistManager() {
		super("Audio317014_PlaylistManager");
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when the read neither failed nor was cancelled and the file is young
	 * enough; otherwise it returns null. A cancelled read leaves the status at LOADING, and the
	 * caller then detects the cancel. Example: with maxAgeMsecs 86400000 and a file saved 90000000
	 * ms ago, the status becomes STALE and the result is null.
	 */
	private Playlist loadPlaylist(String file, long maxAgeMsecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			long now;
			try {
				// Taken before the read, so time spent reading does not count toward the file's
				// age.
				now = System.currentTimeMillis();
				loader.read(this, file);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.savedTimeMillis;
					// A maxAgeMsecs of zero or less turns off the age check, and a negative age
					// (saved time later than now) counts as stale.
					if (maxAgeMsecs > 0 && (age < 0 || age > maxAgeMsecs))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value, so it reflects the last setStatus of any instance even when the
	 * service is not running. The stored string must be an enum constant name, or valueOf throws
	 * IllegalArgumentException.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		final SharedPreferences pref = context.getSharedPreferences(
				"com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null && pref.contains("STATUS"))
			status = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips straight to ERROR_SAVING. On success it
	 * returns early, so only a failure reaches the error broadcast below.
	 */
	private void savePlaylist(Playlist playlist, String file) {
		
		if (playlist != null && file != null && !"".equals(file)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces any earlier loader; while the status is SAVING, onDestroy leaves this
			// writer alone.
			loader = new Playlist.PlaylistLoader(playlist);
			
			if (loader != null) {
				try {
					loader.write(this, file);
					
					// playlist has been successfully saved to file
					setStatus(PlaylistStatus.SAVED);
					
					// broadcast that the playlist has been saved
					final Intent bIntent = new Intent();
					bIntent.setAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_SAVED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", file);
					sendBroadcast(bIntent);
					return;
					
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(file, null);
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns already sees
	 * the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		
		// write the current status to the shared preferences
		final SharedPreferences pref = getSharedPreferences(
				"com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager", Context.MODE_PRIVATE);
		if (pref != null) {
			final SharedPreferences.Editor edit = pref.edit();
			if (edit != null) {
				edit.putString("STATUS", status.name());
				edit.commit();
			}
		}
	}
	
	/**
	 * Sends the current status field as the error reason, so callers must set the failing status
	 * first. The filename and playlist id extras are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		
		final Intent bIntent = new Intent();
		bIntent.setAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory(Intent.CATEGORY_DEFAULT);
		bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS", status.name());
		
		if (filename != null)
			bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", filename);
		
		if (playlistId != null)
			bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		
		sendBroadcast(bIntent);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * A status left at LOADING or EXPANDING by a job that never finished keeps these returning
	 * true until the next setStatus.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus s = getStatus(context);
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	}

	/**
	 * A save in progress is not cancelled, so a write is not cut short.
	 */
	@Override
	public void onDestroy() {
		// cancel a load that is still in progress, but not while saving
		if (status != PlaylistStatus.SAVING
				&& loader != null && (loader.isRunning() || loader.isQueued())) {
			loader.cancelMode = PlaylistLoader.LoadCancelMode.CANCELLED;
		}

		if (expander != null && (expander.isRunning() || expander.isQueued())) {
			expander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			
			// load a Playlist from a local file
			if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.LOAD".equals(action)) {
				
				setStatus(PlaylistStatus.LOADING);

				// the filename is sent back with the broadcasts at the end
				final String filename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours.
				long maxAgeMsecs = intent.getLongExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				
				final Playlist playlist;
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
					
				} else {
					playlist = loadPlaylist(filename, maxAgeMsecs);
				}
				
				// The expander test sees the field left by an earlier EXPAND, so a cancelled
				// earlier expand also marks this load as cancelled.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					
				} else if (playlist != null) {
					Intent bIntent = null;

					if (playlist != null) {
						bIntent = new Intent();
						bIntent.setAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_LOADED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// set the new playlist before sending the broadcast
						currentPlaylist = playlist;
						bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(bIntent);
					}
					
				} else {
					// Reached when loadPlaylist returned null without a cancel; the STATUS extra
					// then holds STALE, NOT_FOUND, ERROR_LOADING or LOADING.
					final Intent bIntent = new Intent();
					bIntent.setAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS", status.name());
					bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(bIntent);
				}

			}
			
			// expand the current Playlist with new data
			else if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.EXPAND".equals(action)) {
				
				setStatus(PlaylistStatus.EXPANDING);
				
				// retrieve the current Playlist
				final Playlist oldPlaylist = currentPlaylist;
				
				final String oldPlaylistId;
				final int filesResId;
				final int titlesResId;
				final int descsResId;
				final int typesResId;
				
				// filename to save the expanded playlist to
				final String filename;
				final boolean saveAfterExpanding;
				
				// EXPAND needs a current playlist set by an earlier LOAD, EXPAND or
				// setCurrentPlaylist.
				if (oldPlaylist != null) {
					oldPlaylistId = oldPlaylist.id;
	
					filesResId = intent.getIntExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILES_RES_ID", 0);
					titlesResId = intent.getIntExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TITLES_RES_ID", 0);
					descsResId = intent.getIntExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					typesResId = intent.getIntExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					
					filename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME");
					// A null filename passes the empty test, so with the flag set the save is
					// still tried, and savePlaylist then reports ERROR_SAVING.
					saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				// check whether the service has been cancelled
				final Playlist playlist;
				// Stops before any resource work if CANCEL arrived while this intent was waiting
				// in the queue.
				if (cancelled) {
					playlist = null;
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylist.id);
					return;
					
				} else if (oldPlaylist != null) {

					final Resources res = getResources();
					if (res != null) {
						final PlaylistExpander expander = 
								new Playlist.PlaylistExpander(oldPlaylist.id, oldPlaylist.name);
						this.expander = expander;
						if (expander != null) {
							
							// All four ids must name string-array resources; with the default 0,
							// getStringArray throws Resources.NotFoundException.
							final String[] filenames = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descsResId);
							final String[] types = res.getStringArray(typesResId);
							
							// create the new Playlist with data taken from
							// the string array resources
							expander.source = oldPlaylist.source;
							expander.genre = oldPlaylist.genre;
							expander.category = oldPlaylist.category;
							expander.comment = oldPlaylist.comment;
							playlist = expander.expand(filenames, titles, descriptions, types).build();
						} else {
							playlist = null;
						}
					} else {
						playlist = null;
					}
				} else {
					playlist = null;
				}
				
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, oldPlaylistId);
					
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					
					Intent bIntent = null;
					
					if (playlist != null) {
						bIntent = new Intent();
						bIntent.setAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						bIntent.addCategory(Intent.CATEGORY_DEFAULT);
						
						// set the new playlist before sending the broadcast
						currentPlaylist = playlist;

						bIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
						sendBroadcast(bIntent);
					}
					
					// The save runs after the expanded broadcast, so receivers see
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED.
					if (saveAfterExpanding)
						savePlaylist(playlist, filename);
					
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, oldPlaylistId);
				}
				
			} else if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.SAVE".equals(action)) {
				
				setStatus(PlaylistStatus.SAVING);
				
				final String filename = intent.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME");
				
				// With no current playlist, savePlaylist reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
				
			} else if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.CANCEL".equals(action)) {
				// handled by onStartCommand()
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
	 * is busy. The intent still goes to super and is later ignored by onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		if (intent != null) {
			
			if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.cancelMode = PlaylistLoader.LoadCancelMode.CANCELLED;
				
				if (expander != null)
					expander.cancel();
				
				// Leads to onDestroy, which also cancels a loader or expander that is still
				// running or queued.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}

}
