/*
 * Shows one fixed audio playlist as a list with play, pause, previous, next, seek, shuffle and
 * repeat controls, and lets the user set a track as a ringtone, notification or alarm sound, share
 * it, fetch its metadata or cache it. The activity builds the playlist itself from resource
 * arrays, or asks a playlist-manager service to load or expand it. It binds to a playback service
 * and an audio-cache service in onStart and listens for their broadcasts and the manager's. It
 * undoes all of that in onStop. State is shared through the playlist field, the bound service
 * references and private preferences that hold the repeat and shuffle modes and the scroll
 * position. Controls follow the service only while the service holds the same list as this
 * activity, as decided by isPlayingCurrentPlaylist.
 */
package com.telbevik.jassmanaknewsongs;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as both the item-click and context-menu
 * listener of the PlaylistAdapter that setupTrackList creates.
 */
public class Audio317037 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

	/**
	 * One helper is shared by every instance, and isParentReachable asks it with the key
	 * "material".
	 */
	private static AndromoActivity.NavigationHelper parentReachability = new AndromoActivity.NavigationHelper();

	//==============================================================================================
	// BroadcastReceiver that receives status updates from AudioService
	//==============================================================================================
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Acts only while the service's playlist is the same list as this activity's, so
		 * broadcasts about another list never change these controls. onStart also registers
		 * TRACK_CHANGED, but none of the branches below handles that action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Is false while the service is unbound or no playlist exists yet, and in that case
			// every broadcast is ignored.
			boolean isCurrentPlaylist = isPlayingCurrentPlaylist();	
			
			// If receiving updates for the playlist that is active
			if (isCurrentPlaylist) {			
				if ("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED".equals(action)) {
					String stateString = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.STATE");
					// A missing or unknown STATE name makes valueOf throw, and the broadcast is
					// ignored.
					AudioService.PlaybackState state;
					try {
						state = AudioService.PlaybackState.valueOf(stateString);
					} catch (IllegalArgumentException | NullPointerException e) {
						return;
					}
					switch (state) {
						// Preparing shows the pause button before audio starts and resets the
						// position to 0:00. It also stops any pause blink and forces the time
						// visible, because a blink tick may have left it hidden.
						case Preparing:
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stopBlinking();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setCurrentTime("0:00");
							break;
						// While paused, the current time blinks to show that playback is held.
						case Paused:
							updatePlayPauseButtons(false);
							if (blinker != null) {
								blinker.startBlinking();
							}
							break;
						// seekBar is looked up again because onStop sets it to null, and a stop
						// broadcast can arrive after a restart but before updateSeekBar runs.
						case Stopped:
							if (seekBar == null) {
								seekBar = (SeekBar)Audio317037.this.findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}							
							setCurrentTime("0:00");
							updatePlayPauseButtons(false);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stopBlinking();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							// The title is cleared only when it is not already the no-track
							// placeholder, so a stopped player that shows that text keeps it
							// instead of going blank.
							if ((statusText != null) &&
							    (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
							break;
						case Playing:
							// updateSeekBar sets the maximum to the track's duration and starts
							// the once-a-second progress updates, so the bar is correct as soon as
							// playing starts.
							updateSeekBar();
							updatePlayPauseButtons(true);
							if ((blinker != null) && (currentTimeView != null)) {
								blinker.stopBlinking();
								currentTimeView.setVisibility(View.VISIBLE);
							}
							break;
						default:
							break;
					}
					
					// After any state change the cache entries are resynced in the background and
					// the rows are redrawn, so each row's play state matches the service.
					updateCacheState();
					RecyclerView.Adapter adapter = trackList.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("com.telbevik.jassmanaknewsongs.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The value is in the same units as getCurrentPosition, which
						// updateSeekBar formats as milliseconds; 0 is used if the extra is
						// missing.
						int seekPosition = intent.getIntExtra("com.telbevik.jassmanaknewsongs.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.format(seekPosition));
					}
				}
				else if ("com.telbevik.jassmanaknewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String nowPlayingText = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.NOW_PLAYING_TEXT");
					// An empty or missing text becomes the no-track placeholder.
					if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
						nowPlayingText = getString(R.string.no_track);
					}
					else {
						// A new title that arrives while the player is stopped is blanked, unless
						// the placeholder is showing, so a stopped player does not display a track
						// as if it were playing.
						if (audioService != null) {
							AudioService.PlaybackState playbackState = audioService.getPlaybackState();
							if ((playbackState == AudioService.PlaybackState.Stopped) &&
								(statusText != null) &&
								(!statusText.equals(getString(R.string.no_track)))) {
								nowPlayingText = "";
							}
						}
					}
					setTrackTitle(nowPlayingText);
				}
				else if ("com.telbevik.jassmanaknewsongs.broadcast.ERROR".equals(action)) {
					String errorMessage = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.ERROR_MESSAGE");
					// A missing message leaves the current title unchanged.
					if (errorMessage != null) {
						setTrackTitle(errorMessage);
					}
				}
			}
		}
	}
	
	//==============================================================================================
	// BroadcastReceiver that receives status updates from AudioCacheService
	//==============================================================================================
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		/**
		 * Registered for the DOWNLOADED, ALREADY_IN_CACHE, DELETED and STATUS_CHANGE cache
		 * broadcasts, and each of them ends in a list redraw.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			// A track downloaded to be played starts once its file is there.
			int position = playlist != null
					? playlist.indexOfUri(intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI")) : -1;
			// indexOfUri gives -1 for a URI that is not in this playlist, so downloads for other
			// lists never start playback here. AUTOPLAY defaults to false.
			if (position != -1 && intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false)) {
				playTrackAt(position);
			}
			// The rows are redrawn whether or not the URI matched, so a changed cache entry shows
			// on its row.
			RecyclerView.Adapter adapter = trackList.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/** Reconciles the cache's entries with the list and the player in the background. */
	private void updateCacheState() {
		// Only one sync runs at a time. Cancelling the previous task stops its loop at the next
		// item, because the loop checks isCancelled, and it keeps that task's onPostExecute from
		// redrawing.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheSyncTask();
		// doInBackground reads every field through owner, so owner must be set before execute.
		cacheSyncTask.owner = this;
		cacheSyncTask.execute();
	}	
	
	//==============================================================================================
	// BroadcastReceiver that receives status updates from PlaylistManager
	//==============================================================================================
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * Registered in onStart for LOADED, NOT_LOADED, SAVED, EXPANDED and ERROR. SAVED matches
		 * none of the branches below.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// If loaded an updated version of the playlist, use it
			if ("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the playlist field is replaced, because afterwards the
				// comparison would be made against the new list. It is true when the service has
				// no list at all or holds the old version of this one.
				boolean wasCurrent = (audioService != null) &&
									 ((audioService.getPlaylist() == null) ||
									  (audioService.getPlaylist().isSameList(playlist)));
				
				// Save parts of the current playlist that may have changed while this one was loading
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				
				// Get the new playlist
				Playlist newPlaylist = Audio317037_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// The mode values read above come from preferences first, and they replace
					// whatever modes the loaded file carried.
					playlist = newPlaylist;
					
					// Restore the new playlist to reflect whatever changes have been made to the current playlist, then
					// use the updated version
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					// At this point the playlist field already refers to newPlaylist, so the sync
					// keeps the service's current track selected in the new list.
					syncServicePlaylist(playlist);
					setupTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					// Only the LOADED path writes the list back through the manager. The EXPANDED
					// path does not, because expandPlaylist already asked for a save after
					// expanding.
					savePlaylist();
					
					// This makes the service switch to the new list object even when it had no
					// list before.
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					updateSeekBar();
					// Restarts the blink after a reload, because the paused state has no new
					// broadcast to trigger it.
					if ((audioService != null) && isPlayingCurrentPlaylist() &&
						(audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
						if (blinker != null) {
							blinker.startBlinking();
						}
					}
				}
			}
			else if ("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If couldn't load a playlist, try to refresh it
				expandPlaylist();
			}
			else if ("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Mirrors the LOADED handling, except that it does not save. It always hides the
				// refresh spinner, even when the manager had no playlist to hand back.
				boolean wasCurrent = (audioService != null) &&
						             ((audioService.getPlaylist() == null) ||
						              (audioService.getPlaylist().isSameList(playlist)));
				
				// Save parts of the current playlist that may have changed while this one was loading
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode playlistMode = getPlaylistMode();
				
				// Get the new playlist
				Playlist newPlaylist = Audio317037_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					
					// Restore the new playlist to reflect whatever changes have been made to the current playlist, then
					// use the updated version
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = playlistMode;
					syncServicePlaylist(playlist);
					
					setupTrackList();
					updateShuffleIndicator(getPlaylistMode());
					updateRepeatIndicator(getRepeatMode());
					
					if (wasCurrent) {
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}
				
				// We're done getting the updated playlist
				hideRefreshItem();
			}
			else if ("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Get the reported status
				String statusName = intent.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// Only ERROR_EXPANDING ends the refresh spinner. Other error statuses leave
					// the refresh item as it is.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);

					switch (status) {
						case ERROR_EXPANDING:
							// We're done getting the updated playlist
							hideRefreshItem();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	
	//==============================================================================================
	// BroadcastReceiver that receives status updates from SetRingtoneService
	//==============================================================================================
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			
			if ("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.telbevik.jassmanaknewsongs.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}
	
	//==============================================================================================
	// ServiceConnection for binding to AudioService
	//==============================================================================================
	private ServiceConnection playerConnection = new ServiceConnection() {

		// Runs on the main thread once bindService succeeds, either from onStart or from
		// playTrackAt.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when connection to the service has been established, with the object
			// that represents the service.  We've been given a ServiceBinder that contains the 
			// actual service.
			audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
			serviceBound = true;
			updateSeekBar();
			if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) {
					blinker.startBlinking();
				}
			}
			if ((playlist != null) && (audioService != null)) {
				Playlist serviceList = audioService.getPlaylist();
				// A service with no list, or an empty one, takes this activity's list, and its
				// retry count and pending resume are reset.
				if ((serviceList == null) || (serviceList.size() == 0)) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setResumePending(false);
				}
				else {
					// When the service already holds the same list, this activity adopts the
					// service's instance. Both sides then share one object, with one current index
					// and one playback state, and the adapter is pointed at it. A different list
					// is left alone, and isPlayingCurrentPlaylist then keeps the controls off.
					if (playlist.isSameList(serviceList)) {
						// It's okay to use the existing playlist
						playlist = serviceList;
						audioService.retryCount = 0;
						audioService.setResumePending(false);
						PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
						if (listAdapter != null) {
							listAdapter.setPlaylist(serviceList);
						}
					}
				}
				
				if (refreshPending) {
					playTrackAt(0);
					refreshPending = false;
				}
				
			}
			// The indicators are redrawn after binding, because the mode getters fall back to the
			// service's modes when no playlist exists.
			updateShuffleIndicator(getPlaylistMode());
			updateRepeatIndicator(getRepeatMode());
			
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			serviceBound = false;
		}
	};



	//==============================================================================================
	// ServiceConnection for binding to AudioCacheService
	//==============================================================================================
	private ServiceConnection cacheConnection = new ServiceConnection() {

		// Binding also starts the cache service if needed, because onStart passes
		// BIND_AUTO_CREATE.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Called when connection to the service has been established, with the object
			// that represents the service.  We've been given a ServiceBinder that contains the 
			// actual service.
			cacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
			cacheBound = true;
			// The cache is switched to this activity's own cache file before the first sync, so
			// the sync reads this playlist's entries.
			cacheService.switchCache("Audio317037_cache.dat");
			updateCacheState();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			cacheBound = false;
			// cacheSession goes with the connection. The cacheService reference itself is not
			// cleared here.
			cacheSession = null;
		}
	};
	/**
	 * At most one sync task is referenced at a time. updateCacheState replaces it, and onStop
	 * cancels it and sets it to null.
	 */
	private CacheSyncTask cacheSyncTask;


	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static String getEventName() {
		// Gives "audio" + "_event", that is "audio_event".
		return "Audio".toLowerCase() + "_event";
	}


	//----------------------------------------------------------------------------------------------
	// Controls
	//----------------------------------------------------------------------------------------------	
	private SeekBar seekBar;
	/**
	 * These view fields are filled lazily by findViewById in their setters. Null means "look the
	 * view up again", and onStop and playTrackAt rely on that for seekBar and trackTitleView.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	//----------------------------------------------------------------------------------------------
	// Track info
	//----------------------------------------------------------------------------------------------
	
	private View trackInfoView;
	/**
	 * Scroll offset of the track-info dialog. onSaveInstanceState saves it, onPrepareDialog
	 * reapplies it, and it is zeroed whenever new info arrives.
	 */
	int trackInfoScrollY;
	
	/**
	 * Text of the track-info dialog's sections, filled by showTrackInfo and kept across
	 * recreation. A null or empty value hides that section.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means not resolved yet. onCreate fills it, and the share paths use it for the generic
	 * app-title text.
	 */
	int titleId = -1;
	private boolean refreshPending;
	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Track whose info is being fetched. It is non-null while the progress dialog is pending, and
	 * it is saved as a parcelable so the lookup can restart after recreation.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running metadata lookup. It is cancelled when the progress dialog is cancelled or the
	 * activity is destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * A live stream whose URI equals this value skips the network lookup and shows empty info. The
	 * field is volatile, so a write made on another thread is visible to the check on the main
	 * thread.
	 */
	volatile String lastBadPageHtml;

	// Refreshing
	private boolean playlistExpandable;
	/**
	 * Null until onCreateOptionsMenu finds it, and null again when the refresh item is removed. In
	 * that case showRefreshItem only records the request.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner requested before the menu existed. onCreateOptionsMenu honours it, and the
	 * flag is saved with the instance state.
	 */
	private boolean refreshProgressRequested;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for playlists
	 * that can be expanded.
	 */
	private boolean needRefreshAction;
	
	// UI
	protected RecyclerView trackList;
	/**
	 * Used to restore the saved scroll position and to jump to the current track.
	 */
	protected LinearLayoutManager layoutManager;
	
	// Track info
	boolean showingTrackInfo;
	
	// Playback
	private Playlist playlist;
	private CacheListenerHolder cacheSession;

	// Updating playlist
	private String statusText;

	// Permission management
	private int pendingRequestCode = -1;
	/**
	 * Together with pendingRequestCode, it remembers which sound to set for which track while a
	 * permission prompt or the settings screen is open. -1 means nothing is pending, and both
	 * fields are always reset together.
	 */
	private int pendingTrackIndex = -1;
	
	// Permission request codes
	private static final int REQUEST_CODE_SET_RINGTONE = 1;
	/**
	 * These codes serve both as permission request codes and as the soundType argument of
	 * setSoundWithPermission, so a permission result maps straight back to the sound type.
	 */
	private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
	private static final int REQUEST_CODE_SET_ALARM = 3;
	
	/**
	 * Activity-result code for the system write-settings screen. Its value differs from the three
	 * sound codes above.
	 */
	private static final int REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE = 50;
	
	// Dialog type IDs
	static final int DIALOG_TRACK_INFO_TYPE = 2;
	/**
	 * Dialog IDs passed to showDialog and handled in onCreateDialog and onPrepareDialog.
	 */
	static final int DIALOG_GETTING_TRACK_INFO_TYPE = 3;

	// Context menu group IDs
	private static final int MENU_TYPE_SET_RINGTONE = 1;
	/**
	 * The group ID selects the action in onContextItemSelected, while the item ID carries the
	 * track's index in the playlist.
	 */
	private static final int MENU_TYPE_SET_NOTIFICATION = 2;
	private static final int MENU_TYPE_SET_ALARM = 3;
	private static final int MENU_TYPE_SHARE = 4;
	private static final int MENU_TYPE_GET_TRACK_INFO = 6;
	private static final int MENU_TYPE_DOWNLOAD = 11;
	private static final int MENU_TYPE_CACHE_TRACK = 12;
	private static final int MENU_TYPE_CANCEL = 13;
	private static final int MENU_TYPE_PLAY_TRACK = 14;
	private static final int MENU_TYPE_RESUME_TRACK = 15;
	private static final int MENU_TYPE_PAUSE_TRACK = 16;
	private static final int MENU_TYPE_STOP_TRACK = 17;
	private static final int MENU_TYPE_RESET = 18;
	private static final int MENU_TYPE_DELETE = 19;

	// Maximum age of a saved playlist before it is reloaded
	private static final long CACHE_DURATION_MILLISECS = 86400000L;

	private static boolean isFirstRun = true;
	
	private PlayerType playerType = PlayerType.STREAM;

	//----------------------------------------------------------------------------------------------
	// Services
	//----------------------------------------------------------------------------------------------	
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * Each receiver is created and registered in onStart and is unregistered and set to null in
	 * onStop. Null means it is not registered.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	
	/**
	 * A single Toast is reused, so quick repeated taps replace its text instead of queuing several
	 * toasts.
	 */
	private Toast toast = null;
	
	/**
	 * Both fields start from the default. applyThemeColors then derives them from the theme or the
	 * toolbar accent color.
	 */
	private int activeIconColor = DEFAULT_ACTIVE_ICON_COLOR;
	private int inactiveIconColor = DEFAULT_ACTIVE_ICON_COLOR;

	private static final int DEFAULT_ACTIVE_ICON_COLOR = 0xDFFFFFFF; 

	
	/**
	 * serviceBound is set in onServiceConnected and cleared on disconnect or in onStop.
	 * playTrackAt binds again whenever it is false.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	
	private boolean cacheBound;

	/**
	 * These flags are set to true here and never changed. Each one gates its own context-menu
	 * entry and the matching handler.
	 */
	private boolean showShareAction = true;
	
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	
	/**
	 * Set from the toolbar swatch and painted behind the music controls.
	 */
	private int toolbarColor;
	/**
	 * Toggled on every blink tick, so the current-time view alternates between visible and
	 * invisible.
	 */
	private boolean blinkShown = false;

	@Override
	protected boolean isParentReachable() {
		return parentReachability.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio317037_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	// Get Text to use for Now Playing
	private String buildNowPlayingText(AudioItem item) {
		// Builds "title (artist, album, year)" from whichever parts are present. For example,
		// title Song, artist A, no album and year 1999 give "Song (A, 1999)", and a title alone
		// stays "Song". A missing title falls back to the URI, or to an empty string, and skips
		// the extras. The result is always wrapped in the listening_to string.
		String itemInfo = "";
		if (item != null) {
			itemInfo = item.title;
			if ((itemInfo == null) || (itemInfo.length() <= 0)) {
				itemInfo = (item.uri == null || item.uri.length() <= 0) ? "" : item.uri;
			}
			else {
				boolean haveArtist = (item.artist != null && item.artist.length() > 0);
				boolean haveAlbum = (item.album != null && item.album.length() > 0);
				boolean haveYear = (item.year != null && item.year.length() > 0);
				if (haveArtist || haveAlbum || haveYear) {
					itemInfo = itemInfo + " (";
					if (haveArtist) {
						itemInfo = itemInfo + item.artist;
						if (haveAlbum) {
							itemInfo = itemInfo + ", " + item.album;
						}
						if (haveYear) {
							itemInfo = itemInfo + ", " + item.year;
						}
					}
					else if (haveAlbum) {
						itemInfo = itemInfo + item.album;
						if (haveYear) {
							itemInfo = itemInfo + ", " + item.year;
						}
					}
					else if (haveYear) {
						itemInfo = itemInfo + item.year;
					}
					itemInfo = itemInfo + ")";
				}
				
				// The URI is appended after a space only for items that ask for it to be shared,
				// and only when the item has a title.
				if (item.shouldShareUri()) {
					if (itemInfo.length() > 0) {
						itemInfo = itemInfo + " ";
					}
					itemInfo = itemInfo + item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemInfo);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views and the list's layout manager are set up before any playlist is shown, because
		// setupTrackList attaches its adapter to trackList and scrolls layoutManager.
		super.onCreate(savedInstanceState);
		
		setToolbarTitle(R.string.Audio317037_activity_title);
		
		// Inflate the music controls
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated root keeps the ID from its own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Play and pause are kept in fields because updatePlayPauseButtons toggles them often. The
		// other buttons only need the click listener.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}
		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		trackList = (RecyclerView)findViewById(R.id.recycler);
		
		// Fixed size lets row updates skip re-measuring the RecyclerView.
		trackList.setHasFixedSize(true);
		
		layoutManager = new LinearLayoutManager(this);
		
		trackList.setLayoutManager(layoutManager);
		
		if (titleId == -1) {
			titleId = AppUtils.getTitleId(this);
		}
		
		// Restore the activity state
		boolean showingInfo = false;
		if (savedInstanceState != null) {

			// A dialog that was showing, or a lookup still in progress (signalled by a restored
			// trackInfoItem), counts as showing info. That choice sends 0 rather than the normal
			// maximum age to loadPlaylist.
			showingInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			lastBadPageHtml = savedInstanceState.getString("LastBad7Html");
			
			trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
			if (!showingInfo) {
				showingInfo = (trackInfoItem != null);
			}
			
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// The saved title is shown again at once, so it survives rotation before the service
			// reports.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			refreshProgressRequested = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

		}

		refreshPending = false;
		
		// Create the playlist, unless the PlaylistManager is already loading it
		if (!Audio317037_PlaylistManager.isLoading(this)) {
			// Check if the basic playlist has tracks for expanding
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio317037_track_types, R.array.Audio317037_track_files);

			// If the playlist can be expanded, load it through the PlaylistManager
			if (playlistExpandable) {
				// An expandable playlist comes from the manager asynchronously, and the refresh
				// item is kept so the user can ask for a new expansion.
				needRefreshAction = true;			
				loadPlaylist(showingInfo ? 0L : CACHE_DURATION_MILLISECS);
			}
			
			// Else, this is not a playlist that can be expanded, so go ahead and initialize it
			else {
				// A playlist that cannot be expanded is built synchronously from the resource
				// arrays, with its modes taken from preferences. activityClassName records this
				// activity's class on the list.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.name = "Audio317037/playlist_798125_702461_317037";
				Playlist.PlaylistExpander trackBuilder = builder.loadTracks(this, R.array.Audio317037_track_files,
				                R.array.Audio317037_track_titles,
				                R.array.Audio317037_track_descriptions,
							  R.array.Audio317037_track_types);
				trackBuilder.creationMode = Playlist.CreationMode.AUTOMATIC;
				trackBuilder.shuffleMode = getPlaylistMode();
				trackBuilder.repeatMode = getRepeatMode();
				trackBuilder.activityClassName = this.getClass().getName();
				playlist = trackBuilder.build();
				setupTrackList();
			}
		}
		
		// Else, the PlaylistManager is in the middle of creating the playlist
		else {
			
			// When the activity is recreated mid-load, these flags come from the saved bundle
			// instead. Only a fresh start recomputes them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio317037_track_types, R.array.Audio317037_track_files);
				needRefreshAction = playlistExpandable;
			}
			
			// Show a refresh action if it is expanding
			if (Audio317037_PlaylistManager.isExpanding(this)) {
				showRefreshItem();
			}
		}

		// The hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// Show ad layout
		LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdCallbackDispatcher.showContentAd(this, adLayout);

		// Get the current display rotation
		Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastDisplayRotation = display.getRotation();
		}
		
		// Initialize theme-based color stuff
		applyThemeColors(-1);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		if (showShareAction) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// If we can get updates to the playlist, show the menu item to request an update
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (refreshProgressRequested) {
				showRefreshItem();
			}
		}
		
		// Otherwise, if we can't get updates to the playlist, hide the refresh action
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean handled = false;

		switch (item.getItemId()) {
			// Activity-specific menu items
			case R.id.goto_current_track: {
				// A current index of -1 means no track is selected, and a toast says so instead of
				// scrolling.
				if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					layoutManager.scrollToPosition(playlist.getCurrentIndex());
				} else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			case R.id.refresh: {
				// The scroll position is saved first, so setupTrackList can restore it once the
				// expanded list arrives.
				savePositionAndState();
				expandPlaylist();
				handled = true;
				
				getEventName();
				getActivityTitleForAnalytics();
				
				break;
			}
			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}
			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}
			case R.id.shuffle_mode_off: {
				setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			}
			case R.id.shuffle_mode_on: {
				setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			}
			case R.id.share: {
				// Prefers the service's now-playing text when the service has a current track,
				// then the playlist's current item, and finally a generic line built from the app
				// title.
				String nowPlayingText = "";
				
				boolean sharing = false;
				if ((audioService != null) && (audioService.hasCurrentTrack())) {
					String trackTitle = audioService.getNowPlayingText();
					// The no-track placeholder is not shared as if it were a title.
					if ((trackTitle != null) && (trackTitle.length() > 0) && (!trackTitle.equals(getString(R.string.no_track)))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentTrack = audioService.getCurrentItem();
					if ((currentTrack != null) && (currentTrack.shouldShareUri())) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText = nowPlayingText + " ";
						}
						nowPlayingText = nowPlayingText + currentTrack.uri;
					}
					sharing = nowPlayingText.length() > 0;
				} else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
					AudioItem currentTrack = playlist.getCurrentItem();
					nowPlayingText = buildNowPlayingText(currentTrack);
					sharing = nowPlayingText.length() > 0;
				}
				
				// If can't get the now playing text, use generic text with the app name
				if (!sharing) {
					nowPlayingText = getString(R.string.listening_to, AppUtils.getTitle(this, titleId));
				}
				
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
				startActivity(intent);
				
				handled = true;
				break;
			}
			case R.id.stop: {
				// Stopping is sent as a start-service intent that carries the service's stop
				// action.
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			}
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Shuffle menu mode
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				MenuItem activeMenuItem = shuffleMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (activeMenuItem != null) {
					activeMenuItem.setChecked(true);
				}
			}
		}
		// Repeat menu mode
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int resourceId = R.id.repeat_mode_off;
				switch (repeatMode) {
					case OFF:
						resourceId = R.id.repeat_mode_off;
						break;
					case ONE_TRACK:
						resourceId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						resourceId = R.id.repeat_mode_all;
						break;
				}

				MenuItem activeMenuItem = repeatMenu.findItem(resourceId);
				if (activeMenuItem != null) {
					activeMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Each request code is the sound type that asked for the permission. An empty grantResults
		// array, as after a cancelled prompt, sets nothing.
		switch (requestCode) {
			// If the user allowed the request, set the sound
			case REQUEST_CODE_SET_RINGTONE: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case REQUEST_CODE_SET_NOTIFICATION: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case REQUEST_CODE_SET_ALARM: {
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
					setSoundForItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		// Pending data is cleared whatever the outcome, so a later grant cannot act on a stale
		// track index.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// The result code is not used. canWriteSystemSettings checks directly whether the user
			// allowed it, and on success the flow continues to the storage-permission step.
			case REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE: {
				if (canWriteSystemSettings()) {
					if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
					}
				}
				else {
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
				break;
			}
			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		final Context context = this;
		
		switch (id) {
			case DIALOG_TRACK_INFO_TYPE: {
				
				LayoutInflater inflater = LayoutInflater.from(context);
				// The view is kept so onPrepareDialog and onSaveInstanceState can reach its text
				// views and its scroll view.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				dialog = builder
					   .setView(trackInfoView)
					   .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// Both OK and cancel clear the flag, so the dialog is not
									// shown again after a restart.
									showingTrackInfo = false;
								}
				
					   })
					   .setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					   			@Override
					   			public void onCancel(DialogInterface dialog) {
					   				showingTrackInfo = false;
								}
					   			
					   })
					   .create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO_TYPE: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling the progress dialog cancels the lookup, forgets it, and
						// discards the dialog so the next request builds a new one.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							
							removeDialog(DIALOG_GETTING_TRACK_INFO_TYPE);
						}
					}
					
				});
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The pending lookup is cancelled and forgotten when the activity goes away.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		audioService = null;
		// The blink runs on the main thread's handler, which outlives this activity.
		blinker.stopBlinking();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Scroll position and playback state are saved every time the activity leaves the
		// foreground.
		savePositionAndState();
		retainingInstance = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		// Save whether on-demand playback means streaming or downloading
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding blocks a second bind while the first connection is still pending. Both
		// flags reset in onStop, which also unbinds a bind still pending.
		if ((!serviceBound) && (!serviceBinding)) {
			serviceBinding = true;
			// Binds with the START action and player type 0, and BIND_AUTO_CREATE starts the
			// service if it is not running.
			Intent serviceIntent = new Intent("com.telbevik.jassmanaknewsongs.audio.action.START", null, this, AudioService.class);
			serviceIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.PLAYER_TYPE", 0);
			bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Each receiver is guarded by its null check, so a second onStart without an onStop never
		// registers it twice.
		if (audioServiceReceiver == null) {
			// Create the receiver to listen for state changes in the player service
			IntentFilter filter = new IntentFilter("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED");
			filter.addAction("com.telbevik.jassmanaknewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.telbevik.jassmanaknewsongs.broadcast.POSITION_CHANGED");
			filter.addAction("com.telbevik.jassmanaknewsongs.broadcast.TRACK_CHANGED");
			filter.addAction("com.telbevik.jassmanaknewsongs.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.telbevik.jassmanaknewsongs.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// The cache receiver and the cache binding are tied together: a non-null cacheReceiver
		// means both are active, and onStop undoes both under the same check.
		if (cacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DELETED");
			filter.addAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.STATUS_CHANGE");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			registerReceiver(cacheReceiver, filter);
			bindService(new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.START", null, this,
					AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Updates Play / Pause buttons and Seek Bar
		updateSeekBar();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Only expandable playlists are rechecked. An EXPANDED status triggers another expansion,
		// and a SAVED status reloads the file with the 24-hour age. Other statuses do nothing.
		if (playlistExpandable) {
			AdCallbackDispatcher.refreshAds();
			
			PlaylistStatus status = Audio317037_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(CACHE_DURATION_MILLISECS);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// Skips the save while the manager is already writing.
		if (playlistExpandable && (!Audio317037_PlaylistManager.isSaving(this))) {
			savePlaylist();
		}

		// The sync task is stopped before the services are released, because it reads them on its
		// worker thread.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (cacheReceiver != null) {
			unbindService(cacheConnection);
			cacheBound = false;
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Unbinding while a bind is still pending keeps a late connection from arriving after the
		// stop.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		
		// Null out the field references because views may already be leaked
		trackTitleView = null;
		// The next updateSeekBar looks the bar up again, and any running progressUpdater stops at
		// its null check.
		seekBar = null;
		
		// Also clears refreshProgressRequested, so the spinner is not shown again in a rebuilt
		// menu.
		hideRefreshItem();
	}

	@Override
	protected void onToolbarSwatchReady(int toolbarColor, int accentColor) {
		// -1 means no toolbar color is known. The accent is still passed on, and there -1 means
		// "derive from the theme".
		if (toolbarColor != -1) {
			this.toolbarColor = toolbarColor;
			
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(this.toolbarColor);
			}
		}

		applyThemeColors(accentColor);
	}

	private int lastDisplayRotation = -1;
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public void onSaveInstanceState(Bundle state) {
		// The keys written here must match the ones onCreate reads. The dialog's scroll offset is
		// captured only while the dialog is showing.
		super.onSaveInstanceState(state);
		
		if (trackInfoItem != null) {
			state.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		
		state.putString("LastBad7Html", lastBadPageHtml);
		
		state.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && (trackInfoView != null)) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				state.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		state.putString("TrackInfoTitle", trackInfoTitle);
		state.putString("TrackInfoAlbum", trackInfoAlbum);
		state.putString("TrackInfoArtist", trackInfoArtist);
		state.putString("TrackInfoYear", trackInfoYear);
		state.putString("TrackInfoShoutcast", trackInfoShoutcast);
		state.putString("TrackInfoDescription", trackInfoDescription);
	
		state.putBoolean("StartProgressWhenActionReady", refreshProgressRequested);
		state.putBoolean("NeedRefreshAction", needRefreshAction);
		state.putBoolean("PlaylistIsExpandable", playlistExpandable);
		state.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle state) {
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	private void setTotalTime(String timeText) {
		// Looked up lazily and cached, and a missing view is skipped.
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(timeText);
		}
	}

	private void setCurrentTime(String timeText) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(timeText);
		}
	}

	@Override
	public void onClick(View view) {
		if (view != null) {
			// Play
			if (view.getId() == R.id.play) {
				// The service is given this activity's list before the play action, so play always
				// acts on this list. The track index is the current one, or 0 when there is no
				// playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					startIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					startIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.PLAYER_TYPE", 0);
					startService(startIntent);
					
					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			// Pause
			else if (view.getId() == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			// Stop
			else if (view.getId() == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			// Previous
			else if (view.getId() == R.id.prev) {
				// When the service is playing this list, the service moves to the previous track.
				// Otherwise only the selection moves, and the rows are redrawn.
				if (isPlayingCurrentPlaylist()) {
					Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			// Next
			else if (view.getId() == R.id.next) {
				// Same split as previous: the service advances the track when it holds this list,
				// and otherwise the list's selection advances as a manual step.
				if (isPlayingCurrentPlaylist()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = trackList.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			}
			// Shuffle
			else if (view.getId() == R.id.indicator_shuffle) {
				Playlist.ShuffleMode newMode = null;
				String message = null;
				Playlist.ShuffleMode shuffleMode = getPlaylistMode();
				// Toggles between sequential and shuffle, and the toast says which one is now
				// active.
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					message = getString(R.string.audio_shuffle_is_on);
				}
				else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					message = getString(R.string.audio_shuffle_is_off);
				}
				setPlaylistMode(newMode, message);
			}
			// Repeat mode indicator
			else if (view.getId() == R.id.indicator_repeat) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
				switch (repeatMode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}
	
	private void loadPlaylist(long maxAgeMilliSecs) {
		// Sends the load request to the playlist manager with the file name and maximum age. Its
		// answers are the broadcasts that PlaylistManagerReceiver listens for.
		Intent pmIntent = new Intent("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.LOAD", null, this, Audio317037_PlaylistManager.class);
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio317037_playlist.json");
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
		startService(pmIntent);
	}
	
	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView's -1 for no position, are ignored.
		if (position >= 0) {
			playTrackAt(position);
			
			getEventName();
			getActivityTitleForAnalytics();
		}
	}
	
	private void playTrackAt(int position) {
		
		// Get the playlist item at that position
		if (playlist != null) {
			// The selection is set on this list before the list is handed to the service, so the
			// service starts from it.
			playlist.setCurrentIndex(position);
		}
		
		PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
		AudioItem item = listAdapter != null ? listAdapter.getItem(position) : null;
		// Nothing is started without an adapter item or a connected service.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setResumePending(false);
			Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			startIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.TRACK_INDEX", position);
			startService(startIntent);

			// Force the trackTitleView to null so that the seek bar update refreshes the title
			trackTitleView = null;
			
			// If the service is not bound, the start intent is reused to bind. onServiceConnected
			// then calls updateSeekBar.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				updateSeekBar();
			}
		}
	}
	
	// Save the playback state so it can be restored when the app is resumed.
	private void savePositionAndState() {
		// Save the current scroll position so the activity can re-start from current item
		if (layoutManager != null) {
			// The first fully visible row is saved. -1 means no row is fully visible and becomes
			// 0.
			int firstIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			firstIndex = firstIndex != -1 ? firstIndex : 0;
			
			// Set preference
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// listIndex is read back by setupTrackList. commit writes synchronously, so
					// the value is stored before the activity can be killed.
					editor.putInt("listIndex", firstIndex);
					
					if (playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					// Apply the changes
					editor.commit();
				}
			}
		}		
	}

	// Show the playlist in the track list
	private void setupTrackList() {
		
		if (trackList != null) {
			// The adapter is created once. Later calls only swap its playlist, so the adapter and
			// its listeners are kept.
			if (trackList.getAdapter() == null) {
				trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317037));
			}
			else {
				PlaylistAdapter listAdapter = (PlaylistAdapter)trackList.getAdapter();
				if (listAdapter != null) {
					listAdapter.setPlaylist(playlist);
				}
			}
			
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				// Scrolls to the row saved by savePositionAndState, or to the top when nothing was
				// saved.
				int trackIndex = prefs.getInt("listIndex", 0);
				
				if (layoutManager != null) {
					layoutManager.scrollToPosition(trackIndex);
				}
			}
			
			// If the playlist was refreshed, start playing it
			if (refreshPending && (playlist != null) && (audioService != null)) {
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				// A refreshed list starts only when the service is stopped, or when it is paused
				// on a different list.
				if (audioService.isStopped() || (audioService.isPaused() && (!sameList))) {
					playTrackAt(0);
				}
				refreshPending = false;
			}
		}
	}
	
	// Get the playlist repeat mode
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		
		// Default, get the repeat mode from preferences
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Preferences take priority, and a missing key gives OFF, so the playlist or service
			// fallback below is only reached without a preferences object. valueOf throws if the
			// stored name is not a RepeatMode.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}
		
		// If didn't get anything from the session file, get the mode from the service or the current playlist
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			}
			else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}

	// Get the playlist mode
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode playlistMode = null;
		
		// Default, get the playlist mode from preferences
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			// Works like getRepeatMode: the stored mode, or SEQUENTIAL when none is stored, comes
			// first. valueOf throws on a stored name it does not know.
			playlistMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		// If didn't get anything from the session file, get the mode from the service or the current playlist
		if (playlistMode == null) {
			if (playlist != null) {
				playlistMode = playlist.shuffleMode;
			}
			else if (audioService != null) {
				playlistMode = audioService.getShuffleMode();
			}
			else {
				playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return playlistMode;
	}

	// Set the playlist repeat mode
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		
		// Set the service repeat mode
		if (audioService != null) {
			// The service, this list, the indicator and preferences are all updated, so the four
			// agree after one call.
			audioService.setRepeatMode(mode);
		}

		// Set the playlist repeat mode
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		
		// Save the repeat mode
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		// If message is not null, show it in a toast
		if ((message != null) && (message.length() > 0)) {
			showToast(message);	
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {

			// ONE_TRACK uses the repeat-one icon. ALL_TRACKS uses the same icon as OFF, so only
			// the active tint tells those two apart.
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColorAttribute(this, R.attr.colorPrimary));
					repeatIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}
	
	// Set the playlist mode
	private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
		
		// Set the playlist mode
		if (playlist != null) {
			// Switching to shuffle reorders this list right away.
			playlist.shuffleMode = mode;
			
			// If the mode is shuffle, reshuffle the playlist
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.reshuffle();

			}
		}
		
		// Set the playlist mode in the service Playlist object
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			// The service's list is reshuffled only when it is a different object from this one.
			// When it is the same instance, it was already reshuffled above and is not shuffled
			// twice.
			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.isSameInstance(playlist) : true)) {
				servicePlaylist.reshuffle();
			}
		}
		
		// Save the playlist mode
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		// If message is not null, show it in a toast
		if ((message != null) && (message.length() > 0)) {
			showToast(message);	
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode newMode) {
		ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {

			switch (newMode) {
			// Shuffle only changes the tint and keeps whatever shuffle drawable is already set.
			case SHUFFLE:
					shuffleIndicator.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					break;
			}

		}
	}
	
	private void showToast(String text) {
		// Null or empty text shows nothing.
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}
	
	/**
	 * Created with the activity on the main thread. Lookup results and dialog removals are posted
	 * through it.
	 */
	private final Handler handler = new Handler();
	
	private BlinkController blinker = new BlinkController(
		new Runnable() {
			@Override
			public void run() {
				// Each tick flips the visibility. Every stopBlinking call in this class is
				// followed by setting the view visible, because a tick can leave it hidden.
				if (currentTimeView != null) {
					if (blinkShown) {
						currentTimeView.setVisibility(View.VISIBLE);
					}
					else {
						currentTimeView.setVisibility(View.INVISIBLE);
					}
					blinkShown = !blinkShown;
				}
			}
		}	
	);
	
	// Progress updater
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {

			if (audioService != null) {
				if (seekBar != null) {
					// -1 means the service has no position, and the time then reads 0:00.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					boolean playing = audioService.isPlaying();

					// The updater reposts itself every 1000 ms while playing. It stops once
					// playback stops or seekBar is null after onStop.
					if (playing) {
						// Keep updating while the track plays
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
			
		}
	};
	
	private void updateSeekBar() {
		// Always looked up again, because onStop sets the field to null. The bar is enabled only
		// while the service plays this list.
		seekBar = (SeekBar)this.findViewById(R.id.seekbar);
		if (seekBar != null) {
			if ((audioService != null) && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.hasCurrentTrack()) {
					// The maximum is the track duration, so progress and the seek position share
					// the same millisecond scale.
					seekBar.setMax(audioService.getDuration());
					// If the title view was reset, update the track title.
					if (trackTitleView == null) {
						String trackTitle = audioService.getNowPlayingText();
						setTrackTitle(trackTitle);
					}

					// Update the current time
					int milliSecs = audioService.getCurrentPosition();
					if (milliSecs != -1) {
						seekBar.setProgress(milliSecs);
						String timeText = TimeFormatter.format(milliSecs);
						setCurrentTime(timeText);
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// Update the total time
					int totalMilliSecs = audioService.getDuration();
					if (totalMilliSecs != -1) {
						String timeText = TimeFormatter.format(totalMilliSecs);
						setTotalTime(timeText);
					}
					else {
						setTotalTime("0:00");
					}

					boolean playing = audioService.isPlaying();

					if (playing) {
						// Start the progress updates
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(
						new SeekBar.OnSeekBarChangeListener() {

							@Override
							public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
								// Only user drags are handled. The service seeks only when it
								// holds this list, but the time label follows the drag in any
								// case.
								if (fromUser && (audioService != null)) {
									if (isPlayingCurrentPlaylist()) {
										audioService.seekTo(progress);
									}
									// Update the player's timer even when the track is not playing
									String timeText = TimeFormatter.format(progress);
									setCurrentTime(timeText);
								}
							}

							@Override
							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							@Override
							public void onStopTrackingTouch(SeekBar seekBar) {
							}
				
					}
				);

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				seekBar.setEnabled(false);
			}

		}
	}

	// Set button states
	private void updatePlayPauseButtons(boolean playing) {
		
		boolean isCurrentPlaylist = isPlayingCurrentPlaylist();
		// A different list playing counts as not playing here. Exactly one of play and pause is
		// left visible.
		playing = playing && isCurrentPlaylist;
		
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	// Ask the PlaylistManager to expand the playlist and save it afterwards
	private void expandPlaylist() {

		// The intent uses the application context. The manager is seeded with a named, empty list
		// that carries this activity's modes, and it reads the tracks from the resource arrays
		// given below.
		Intent pmIntent = new Intent("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317037_PlaylistManager.class);
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.name = "Audio317037/playlist_798125_702461_317037";
		builder.creationMode = Playlist.CreationMode.AUTOMATIC;
		builder.shuffleMode = getPlaylistMode();
		builder.repeatMode = getRepeatMode();
		builder.activityClassName = this.getClass().getName();
		Audio317037_PlaylistManager.setCurrentPlaylist(builder.build());
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317037_track_files);
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317037_track_titles);
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317037_track_descriptions);
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317037_track_types);
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio317037_playlist.json");
		// The manager saves after expanding, which is why the EXPANDED handler does not save
		// again.
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(pmIntent);
		
		// The spinner stays until an EXPANDED broadcast or an ERROR_EXPANDING error hides it.
		showRefreshItem();
	}
	
	private void savePlaylist() {
		Intent pmIntent = new Intent("com.telbevik.jassmanaknewsongs.Audio317037.PlaylistManager.action.SAVE", null, this, Audio317037_PlaylistManager.class);
		pmIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio317037_playlist.json");
		// The list goes to the manager through its static slot before the service starts, because
		// the intent carries only the file name.
		Audio317037_PlaylistManager.setCurrentPlaylist(playlist);
		startService(pmIntent);
	}

	// Hand the new playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				// At both call sites the playlist field already refers to newPlaylist, so this
				// compares the service's list with the new one. When they are equal, only the
				// playback state is copied.
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameList(newPlaylist)) {
						// If the service is playing a different list, it keeps that list and is
						// not switched.
						return;
					}
					int index = serviceList.getCurrentIndex();
					// The service's index is kept when it still points at the playing item.
					// Otherwise the playing item is searched for in the new list, first as an item
					// and then by URI. For example, an index of -1 while track X plays becomes X's
					// position in the new list.
					if ((index == -1) || (!AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem()))) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							index = newPlaylist.indexOfItem(currentTrack);
							if (index == -1) {
								index = newPlaylist.indexOfUri(currentTrack.uri);
							}
						}
						else {
							index = -1;
						}
					}
					// When nothing is found, the new list keeps its own current index.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = audioService.getPlaybackState();
			}
			
			audioService.setPlaylist(newPlaylist);
			audioService.retryCount = 0;
		}
	}

	private void setTrackTitle(String title) {
		// statusText is recorded even when the view is missing, so the saved state and the
		// receivers' placeholder checks still see it.
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}
	
	private boolean isPlayingCurrentPlaylist() {
		// Uses isSameList, so a reloaded copy of the same list still counts as current.
		if ((audioService != null) && (playlist != null)) {
			return playlist.isSameList(audioService.getPlaylist());
		}
		return false;
	}

	@Override
	public void populateContextMenu(ContextMenu contextMenu, int trackId) {
		// The item ID of every entry is the track index, which onContextItemSelected reads back.
		if (playlist != null && (playlist.isValidIndex(trackId))) {
			AudioItem item = playlist.getItem(trackId);
			if (item != null) {
				contextMenu.setHeaderTitle(item.title);
				
				contextMenu.add(MENU_TYPE_GET_TRACK_INFO, trackId, Menu.NONE, R.string.audio_context_menu_track_info);
			}
			else {
				contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry appears only on devices with a phone radio.
			if (ringtoneMenuEnabled && hasPhoneRadio()) {
				contextMenu.add(MENU_TYPE_SET_RINGTONE, trackId, Menu.NONE, R.string.audio_context_menu_ringtone);
			}
			if (notificationMenuEnabled) {
				contextMenu.add(MENU_TYPE_SET_NOTIFICATION, trackId, Menu.NONE, R.string.audio_context_menu_notification_sound);
			}
			if (alarmMenuEnabled) {
				contextMenu.add(MENU_TYPE_SET_ALARM, trackId, Menu.NONE, R.string.audio_context_menu_alarm_sound);
			}
			if (shareMenuEnabled) {
				contextMenu.add(MENU_TYPE_SHARE, trackId, Menu.NONE, R.string.audio_context_menu_share);
			}
			CacheMenu.addEntries(contextMenu, trackId, playlist, audioService, cacheService);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean menuHandled = false;
		
		int trackId = item.getItemId();
		// A -1 item ID belongs to no track, and such items go to the superclass.
		if (trackId != -1) {
			switch (item.getGroupId()) {
				case MENU_TYPE_SET_RINGTONE: {
					if (ringtoneMenuEnabled) {
						// On newer systems, permission to write system settings is needed before
						// the storage-permission step. Without it, the user is first sent to the
						// settings screen.
						if (canWriteSystemSettings()) {
							setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, trackId);
						} else {
							requestWriteSettingsForSound(REQUEST_CODE_SET_RINGTONE, trackId);
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_SET_NOTIFICATION: {
					if (notificationMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, trackId);
						} else {
							requestWriteSettingsForSound(REQUEST_CODE_SET_NOTIFICATION, trackId);
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_SET_ALARM: {
					if (alarmMenuEnabled) {
						if (canWriteSystemSettings()) {
							setSoundWithPermission(REQUEST_CODE_SET_ALARM, trackId);
						} else {
							requestWriteSettingsForSound(REQUEST_CODE_SET_ALARM, trackId);
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_SHARE: {
					if (shareMenuEnabled) {
						Intent shareIntent;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(trackId);
							if (audioItem != null) {
								String nowPlayingText = buildNowPlayingText(audioItem);
								if (nowPlayingText.length() == 0) {
									nowPlayingText = getString(R.string.listening_to, AppUtils.getTitle(this, titleId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
							}
							else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
								shareIntent = null;
							}
						}
						else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
							shareIntent = null;
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_GET_TRACK_INFO: {
					
					// Get metadata for the requested track
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						// Only the item is recorded here. onPrepareDialog starts the lookup from
						// trackInfoItem when the progress dialog shows.
						if (audioItem != null) {
							trackInfoItem = audioItem;
							showDialog(DIALOG_GETTING_TRACK_INFO_TYPE);
						}
					}
					
					menuHandled = true;
					break;
				}
				case MENU_TYPE_DOWNLOAD: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						// Only cacheable items that are not live streams are downloaded. Without a
						// bound cache, a service intent with AUTOPLAY set to true is used instead.
						if (audioItem != null && (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, true);
							}
							else {
								Intent intent = new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", true);
								startService(intent);
							}
							
							getEventName();
							getActivityTitleForAnalytics();
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_CACHE_TRACK: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null && (audioItem.isCacheable() && (!audioItem.type.isLiveStream()))) {
							if (cacheService != null) {
								cacheService.download(audioItem.uri, false, false);
							}
							else {
								Intent intent = new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_CANCEL: {
					// Cancelling needs the bound cache service, and nothing happens without it.
					if ((playlist != null) && (cacheService != null)) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.uri);
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_PLAY_TRACK: {
					playTrackAt(trackId);
					
					getEventName();
					getActivityTitleForAnalytics();
					menuHandled = true;
					break;
				}
				case MENU_TYPE_RESUME_TRACK: {
					playTrackAt(trackId);
					
					getEventName();
					getActivityTitleForAnalytics();
					menuHandled = true;
					break;
				}
				case MENU_TYPE_PAUSE_TRACK: {
					if ((audioService != null) && (playlist != null)) {
						// Pause and stop act only when the row is the current track of the list
						// the service is playing.
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
							audioService.retryCount = 0;
							audioService.setResumePending(false);
							Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(pauseIntent);
						}		
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_STOP_TRACK: {
					if ((audioService != null) && (playlist != null)) {
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
							audioService.retryCount = 0;
							audioService.setResumePending(false);
							Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(stopIntent);
						}		
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_RESET: {
					if ((audioService != null) && (playlist != null)) {
						boolean refreshList = false;
						// For the current track, the player also seeks to 0. For any other row,
						// only the saved progress is cleared, and only with a bound cache.
						if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(trackId)) {
							audioService.retryCount = 0;
							audioService.setResumePending(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getItemUri(trackId), 0);
							}
							refreshList = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getItemUri(trackId), 0);
							refreshList = true;
						}
						if (refreshList) {
							RecyclerView.Adapter adapter = trackList.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}						
						}
					}
					menuHandled = true;
					break;
				}
				case MENU_TYPE_DELETE: {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(trackId);
						if (audioItem != null) {
							if (cacheService != null) {
								cacheService.deleteCachedFile(audioItem.uri);
							}
							else {
								Intent intent = new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", audioItem.uri);
								startService(intent);
							}
						}
					}
					menuHandled = true;
					break;
				}
				default: {
					menuHandled = super.onContextItemSelected(item);
				}
			}
		}
		else {
			menuHandled = super.onContextItemSelected(item);
		}
		
		return menuHandled;
	}
	
	private void applyThemeColors(int accentColor) {
		
		// Set icon colors
		if (accentColor == -1) {
			int toolbarThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
			if (toolbarThemeId != 0) {
				activeIconColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeTextColor(this, toolbarThemeId));
			}
		}
		else {
			activeIconColor = accentColor;
		}

		// The inactive color equals the active one unless the toolbar theme provides a derived
		// dimmer value.
		inactiveIconColor = activeIconColor;
		int toolbarThemeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
		if (toolbarThemeId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, toolbarThemeId), activeIconColor);
		}
			
		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView)findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(activeIconColor);
		}
		// These are local lookups that shadow the view fields, and the fields are left as they
		// were.
		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(activeIconColor);
		}
		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		}
		// Shuffle and repeat start with the inactive tint. Their indicator methods retint them
		// when their mode is on.
		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(activeIconColor);
		}
	}
	
	// Set the given track as a system sound, asking for storage permission first if needed
	private void setSoundWithPermission(int soundType, int trackId) {
		
		// Save the soundType and trackId in case the user is required to authorize the requested action
		pendingRequestCode = soundType;
		pendingTrackIndex = trackId;
		
		// Check if already have permission to write to external storage
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			
			// Explain why the permission is needed before requesting it
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(
									getString(R.string.file_save_permission_request),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											switch(which){
												case DialogInterface.BUTTON_POSITIVE:
													ActivityCompat.requestPermissions(Audio317037.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
													break;
												case DialogInterface.BUTTON_NEGATIVE:
												default:
													pendingRequestCode = -1;
													pendingTrackIndex = -1;
													break;
											}
										}
									},
									new DialogInterface.OnCancelListener() {
										@Override
										public void onCancel(DialogInterface dialog) {
											pendingRequestCode = -1;
											pendingTrackIndex = -1;
										}
									}
								);
			}
			else {
				
	            // No explanation needed, we can request the permission.
	            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
	        }

		}
		
	    // External storage write permission already granted, we can continue.
		else {
			// With storage permission already held, the sound code maps to a RingtoneManager type
			// and the pending data is cleared.
			switch (soundType) {
				case REQUEST_CODE_SET_RINGTONE: {
					setSoundForItem(trackId, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case REQUEST_CODE_SET_NOTIFICATION: {
					setSoundForItem(trackId, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case REQUEST_CODE_SET_ALARM: {
					setSoundForItem(trackId, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
	    	pendingRequestCode = -1;
	    	pendingTrackIndex = -1;
		}
	}
	
	// Set the given track as the system sound of the given type
	private void setSoundForItem(int trackId, int type) {
		
		// Check that external storage is available for writing the sound file
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = (playlist.isValidIndex(trackId)) ? playlist.getItem(trackId) : null;
				if (item != null) {
					// Do not set a live stream as a sound
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
					}
					// Cannot set a ringtone if the system has no phone radio
					else if (!hasPhoneRadio() && (type == RingtoneManager.TYPE_RINGTONE)) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else {

						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_TYPE", type);
						startService(intent);
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
		}		
	}
	
	private String getSoundTypeName(int soundType) {
		String displayName;
		// Throws for any type other than the three RingtoneManager types. The callers here only
		// pass those three.
		switch (soundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				displayName = getString(R.string.ringtone);
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				displayName = getString(R.string.notification_sound);
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				displayName = getString(R.string.alarm_sound);
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + soundType);
			}
		}
		return displayName;
	}
	
	@TargetApi(Build.VERSION_CODES.M)
	private boolean canWriteSystemSettings() {
		// Before Android M there is no special settings permission, so the method returns true.
		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true; 
	}
	
	private void requestWriteSettingsForSound(int requestId, int trackIndex) {
		this.pendingRequestCode = requestId;
		this.pendingTrackIndex = trackIndex;
		showConfirmDialog(                   
        						getString(R.string.write_settings_permission_request),
        						new DialogInterface.OnClickListener() {
				        			@Override
				        			public void onClick(DialogInterface dialog, int which) {
				        				switch(which){
				        					case DialogInterface.BUTTON_POSITIVE:
				        				        // Opens the system screen where this package can be
				        				        // allowed to write settings. The result arrives in
				        				        // onActivityResult under code 50.
				        				        Intent goToSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
				        				        goToSettings.setData(Uri.parse("package:com.telbevik.jassmanaknewsongs"));
				        				        startActivityForResult(goToSettings, REQUEST_CODE_WRITE_SETTINGS_FOR_RINGTONE);
				        						break;
				        					case DialogInterface.BUTTON_NEGATIVE:
				        					default:
				        						pendingRequestCode = -1;
				        						pendingTrackIndex = -1;
				        						break;
				        				}
				        			}
			        			},
			        			new DialogInterface.OnCancelListener() {
				        			@Override
				        			public void onCancel(DialogInterface dialog) {
				        				pendingRequestCode = -1;
				        				pendingTrackIndex = -1;
				        			}
			        			}
	    						);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
		// One listener serves both OK and Cancel, and it tells them apart by its which argument.
		builder
			   .setMessage(message)
			   .setPositiveButton(android.R.string.ok, clickListener)
			   .setNegativeButton(android.R.string.cancel, clickListener)
			   .setOnCancelListener(cancelListener)
			   .create()
			   .show();
	}
	
	private boolean hasPhoneRadio() {
		TelephonyManager telManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as having a radio. PHONE_TYPE_NONE is reported by
		// devices without telephony.
		return (telManager == null) || (telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	
	private void showRefreshItem() {
		// Replaces the refresh icon with a progress layout. Before the menu exists, only the
		// request is recorded.
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			refreshProgressRequested = false;
		}
		else {
			refreshProgressRequested = true;
		}
	}
	
	private void hideRefreshItem() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		refreshProgressRequested = false;
	}
	
	private boolean isNewHtml(String html) {
		// Null gives false. Any other value is new unless it equals lastBadPageHtml.
		return (html != null) && (!html.equals(lastBadPageHtml));
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO_TYPE: {
				
				if (showingTrackInfo && (trackInfoView != null)) {
					String text = null;
					
					TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleView != null) {
						text = trackInfoTitle;
	
						// A missing title shows the track_has_no_title text instead of an empty
						// line.
						if ((text != null) && (text.length() > 0)) {
							titleView.setText(text);
						}
						else {
							titleView.setText(getString(R.string.track_has_no_title));
						}
					}
					
					View headerView = null;
					View headerLine = null;
					TextView textView = null;
	
					// Set the Artist value, or hide it if it is empty
					headerView = trackInfoView.findViewById(R.id.artist_heading);
					headerLine = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
					text = trackInfoArtist;
					// Each section shows its heading, separator line and text only when its value
					// is non-empty, and otherwise hides all three.
					if ((text != null) && (text.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					// Set the Album value, or hide it if it is empty
					headerView = trackInfoView.findViewById(R.id.album_heading);
					headerLine = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView)trackInfoView.findViewById(R.id.album_text);
					text = trackInfoAlbum;
					if ((text != null) && (text.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Set the Year value, or hide if it is empty
					headerView = trackInfoView.findViewById(R.id.year_heading);
					headerLine = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView)trackInfoView.findViewById(R.id.year_text);
					text = trackInfoYear;
					if ((text != null) && (text.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				
					// Set the Shoutcast value, or hide it if it is empty
					headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
					headerLine = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					text = trackInfoShoutcast;
					if ((text != null) && (text.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
					
					// Set the Description value, or hide it if it is empty
					headerView = trackInfoView.findViewById(R.id.description_heading);
					headerLine = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView)trackInfoView.findViewById(R.id.description_text);
					text = trackInfoDescription;
					if ((text != null) && (text.length() > 0)) {
						if (headerView != null) {
							headerView.setVisibility(View.VISIBLE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(text);
							textView.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the description has been
								// laid out. Before layout, scrollTo would be limited by the old
								// content height.
								scrollView.post(new Runnable() {
									  @Override
									  public void run() {
										  scrollView.scrollTo(0, trackInfoScrollY);
									  }
								} );
							}
						}
					}
					else {
						if (headerView != null) {
							headerView.setVisibility(View.GONE);
						}
						if (headerLine != null) {
							headerLine.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

				}
				break;
			}
			case DIALOG_GETTING_TRACK_INFO_TYPE: {
				AudioItem localItem = trackInfoItem;
				if (localItem != null) {
					
					if (localItem.type.isLiveStream()) {
						// A live stream is queried unless its URI equals lastBadPageHtml, in which
						// case empty info is shown at once.
						if (isNewHtml(localItem.uri)) {
							trackInfoItem = localItem;
							StreamMetadataTask requester = new StreamMetadataTask(
									new Audio317037LoadListener(this, localItem), new Audio317037TrackInfoFailedTask(this));
							trackInfoTask = requester;
							requester.execute(new String[] { localItem.uri });
						}
						else {
							showTrackInfo(localItem, LoadResult.empty());
						}
					}
					else {
						trackInfoItem = localItem;
						
						TrackInfoCallback listener = new Audio317037MetadataCallback(this, localItem);
						
						// If the item is an asset, open it as an asset file
						if (localItem.isAsset()) {
							AssetFileTask assetFileRequester = new AssetFileTask(listener, new Audio317037TrackInfoFailedTask(this));
							trackInfoTask = assetFileRequester;
							try {
								// Look in the playlist's folder for the file
								String fileName = localItem.uri;
								// A dialog restored after a rotation comes before the playlist
								// broadcast, so the manager's playlist stands in until then.
								Playlist folderPlaylist = playlist != null ? playlist : Audio317037_PlaylistManager.getCurrentPlaylist();
								String folder = folderPlaylist != null ? folderPlaylist.folder : null;
								String filePath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
								assetFileRequester.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
							} catch (IOException e) {
								// A missing asset clears the lookup and posts a task that shows
								// empty info, so the progress dialog does not stay open.
								e.printStackTrace();
								trackInfoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new Audio317037EmptyTrackInfoTask(this, localItem));
								}
							}
						}
						// Otherwise, get the info at the item's URL
						else {
							UrlMetadataTask urlRequester = new UrlMetadataTask(listener, new Audio317037TrackInfoFailedTask(this));
							trackInfoTask = urlRequester;
							urlRequester.execute(new String[] { localItem.uri });
						}
					}
				}
				else {
					if (handler != null) {
						// With no item to look up, the dialog is removed in a posted task, which
						// runs after this prepare callback returns.
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(DIALOG_GETTING_TRACK_INFO_TYPE);
							}
						});

					}
				}
				break;
			}
		}
	}

	/** Ends the lookup: no task or item is pending any more. */
	void clearTrackInfo() {
		trackInfoTask = null;
		trackInfoItem = null;
	}

	/** New track info shows from its top. */
	void refreshTrackInfoView() {
		trackInfoScrollY = 0;
	}

	/** Marks the track-info dialog as showing, so that it is saved and shown again after a restart. */
	void updateTrackInfoFlags() {
		showingTrackInfo = true;
	}

	void showTrackInfo(final AudioItem workItem, final LoadResult result) {
		// The lookup counts as finished at once. Dialog work is posted to the main-thread handler.
		trackInfoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_TYPE);
					
					// Compared by reference with the shared empty result. For a live stream, the
					// title becomes "station", two line breaks, then the song title, and the
					// stream section lists status, listener counts and bitrate.
					if (result != null && result != LoadResult.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0) {
							trackInfoTitle = workItem.title + lineSeparator + lineSeparator + result.getSongTitle();
						}
						else {
							trackInfoTitle = workItem.title;
						}
						trackInfoShoutcast = (result.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										   + lineSeparator + getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners)
										   + lineSeparator + getString(R.string.metadata_peak_listeners, result.peakListeners)
										   + lineSeparator + getString(R.string.metadata_max_listeners,  result.maxListeners)
										   + lineSeparator + getString(R.string.metadata_bitrate, result.bitrate);
					}
					else {
						trackInfoTitle = workItem.title;
						trackInfoShoutcast = "";
					}
					
					// Artist, album and year are always cleared here. Only the title, the stream
					// section and the description carry data.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = workItem.description;
					trackInfoScrollY = 0;
					
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_TYPE);
					isNewHtml(workItem.uri);
				}
			});
		}
	}
	
	// Synchronize the cache with the playlist
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Read on the worker thread for every field. It must be set before execute.
		 */
		Audio317037 owner;
		
		@Override
		protected Object doInBackground(Object... params) {
			
			// Initialize the object that will hold the result
			Boolean changed = false;
			
			if ((owner.playlist != null) && (owner.cacheService != null)) {
				
				boolean connected = NetworkUtils.isAvailable();
				boolean downloadAllowed = NetworkUtils.isWifiDownloadEnabled();
				
				if (owner.audioService != null) {
					boolean isCurrentPlaying = owner.playlist.isSameList(owner.audioService.getPlaylist());
					// When the service plays another list, each item is compared against
					// AudioItem.empty() instead of the service's item.
					AudioItem currentItem = isCurrentPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
					int count = owner.playlist.size();
					for (int i = 0; (i < count) && (!isCancelled()); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(currentItem);
							
							// If item has been cached...
							if (owner.cacheService.isCached(url)) {
								
								// If item has been downloaded, make sure it is still present
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// available is true only when the network is up and the cached
									// file exists. When connected is false, every downloaded entry
									// is marked not downloaded.
									boolean available = (connected && (owner.cacheService != null) && (url != null) && (url.length() > 0)) ? 
											(new File(owner.cacheService.getFilePath(url))).exists() : 
												false;
									if (!available) {
										owner.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
								
								// Preload the item if downloading is allowed and the item is queued
								CacheItem.CacheState state = cacheItem.status;
								// Queued entries are downloaded only when downloading is allowed,
								// the item is cacheable and the item is not a live stream.
								if (downloadAllowed && (state == CacheItem.CacheState.QUEUED)) {
									if (item.isCacheable() && (!item.type.isLiveStream())) {
										owner.cacheService.download(item.uri, false, false);
									}
								}
								
								// Else, if the item is streaming or playing and (1) either it is not current, or (2) audio is not playing, stop it
								else {
									if ( (state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING) ) {
										// A PLAYING or STREAMING mark is cleared to STOPPED unless
										// this item is the current one of the list the service is
										// playing.
										if ((!isCurrentPlaying) || (!isCurrent)) {
											owner.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
											changed = true;
										}
									}
								}
							}
							
							// The current item is marked STREAMING or PLAYING while playing, or
							// PAUSED while paused, and each of these sets changed.
							if (isCurrentPlaying && isCurrent) {
								// If the current item is playing, mark it as streaming or playing
								if (owner.audioService.isPlaying()) {
									if (owner.audioService.isStreaming()) {
										owner.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
										changed = true;
									}
									else {
										owner.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
										changed = true;
									}
								}
								// Else if the current item is paused, set that
								else if (owner.audioService.isPaused()) {
									owner.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}							
					}
				}
				else {
					for (int i = 0, count = owner.playlist.size(); (i < count) && (!isCancelled()); i++) {
						AudioItem item = owner.playlist.getItem(i);
						if (item != null) {
							String url = item.uri;

							// If item has been cached and downloaded, make sure it is still present
							if (owner.cacheService.isCached(url)) {
								CacheItem cacheItem = owner.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean available = (connected && (owner.cacheService != null) && (url != null) && (url.length() > 0)) ? 
											(new File(owner.cacheService.getFilePath(url))).exists() : 
												false;
									if (!available) {
										owner.cacheService.setDownloaded(url, false);
										changed = true;
									}
								}
							}
						}							
					}
					
				}
			}
			
			return changed;
			
		}
		
		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(Object result) {
			Boolean changed = (Boolean)result;
			if ((!isCancelled()) && (changed.booleanValue()) && (owner.trackList != null)) {
				RecyclerView.Adapter adapter = owner.trackList.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
	}
	
	
}
