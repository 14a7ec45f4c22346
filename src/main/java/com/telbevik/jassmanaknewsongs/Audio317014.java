/*
 * Runs the screen for one audio playlist: it builds or loads the track list, shows it in a
 * RecyclerView, and drives playback through a bound AudioService while a bound AudioCacheService
 * keeps track of downloaded copies. Commands go out as intents started on the audio, cache,
 * playlist-manager and ringtone services, and replies come back as broadcasts caught by the inner
 * receivers, which onStart registers and onStop unregisters. The playlist field is the shared
 * state: playlist-manager broadcasts replace it, syncServicePlaylist and playTrack hand it to the
 * player, and CacheSyncTask reads it on a worker thread. Shuffle and repeat modes live in shared
 * preferences and are pushed onto both the activity's and the service's playlist. A two-step
 * track-info flow, first a progress dialog and then a result dialog, runs through the managed
 * showDialog and onPrepareDialog cycle, and its text is saved across restarts.
 */
package com.telbevik.jassmanaknewsongs;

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
import android.graphics.drawable.Drawable;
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
 * The activity acts as the click listener for the music-control buttons and as both the row-click
 * and context-menu callbacks of PlaylistAdapter, which is why refreshAdapter passes this activity
 * to the adapter constructor more than once.
 */
public class Audio317014 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    private static boolean showCacheMenu = true;

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached, passing the fixed "material" key.
     */
    private static AndromoActivity.NavigationHelper reachabilityChecker = new AndromoActivity.NavigationHelper();

    /******************************** operational data *********************************/

    // string id of the app's title
    int titleId = -1;

    // request code and list position of a ringtone request waiting for a permission
    private int pendingRequestCode = -1;
    /**
     * A value of -1 in both fields means no request is pending. Every path that finishes or
     * abandons a request resets both together: the negative button or a cancel of a confirm
     * dialog, a denied settings screen, the permission result, and a completed
     * handleStorageAccess.
     */
    private int pendingPosition = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart, so a changed preference is picked up the
     * next time the screen becomes visible.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // track changes & playback state changes
    private AudioServiceReceiver audioServiceReceiver;

    // ringtone updates
    private SetRingtoneReceiver ringtoneReceiver;

    // playlist updates
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A non-null value also means the cache service is bound: onStart binds only while this is
     * null, and onStop unbinds only while it is set, so the binding and the receiver are always
     * set up and torn down together.
     */
    private AudioCacheServiceReceiver cacheReceiver;

    /**
     * At most one sync task is kept: updateCacheState cancels the previous task before starting a
     * new one, and onStop cancels and clears it.
     */
    private CacheSyncTask cacheSyncTask;

    /******************************** track info support *********************************/

    // the view holding the track info dialog's text controls
    private View trackInfoView;

    // scroll position of the track info dialog
    int trackInfoScrollY;

    // strings for the track info dialog
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    /**
     * The six strings are filled by showTrackInfo, written out in onSaveInstanceState and read
     * back in onCreate, so onPrepareDialog can rebuild the result dialog after a restart without
     * another lookup. showTrackInfo always blanks artist, album and year, so only title, stream
     * data and description carry text from a fresh lookup.
     */
    String trackInfoDescription;

    // track for which we are getting lookup info
    AudioItem gettingTrackItem;

    // the running track info task
    TrackInfoTask trackInfoTask;

    // last stream address for which no metadata could be found
    volatile String lastBadHtml;

    /**
     * True when the track resources describe a list that the playlist manager has to expand. It
     * decides whether onStop writes the playlist file, whether onRestart reloads or re-expands the
     * list, and it is saved across restarts.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 starts as soon as both a playlist and a connected service exist;
     * onServiceConnected and refreshAdapter each check it and clear it once acted on, so the list
     * is not restarted on a later reconnect.
     */
    private boolean autoPlayPending;

    // set when the activity is retained across a configuration change
    private boolean retainingInstance;

    // Recycler view handling
    protected RecyclerView recyclerView;
    /**
     * Kept as a field so saveListPosition can read the first fully visible row, refreshAdapter can
     * scroll back to it, and the go-to-current-track option can scroll to the current row.
     */
    protected LinearLayoutManager layoutManager;

    // refresh action item (if it was put in the menu)
    private MenuItem refreshMenuItem;

    // start progress indicator when action item is ready
    private boolean refreshSpinning;

    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; it is set when
     * the list is expandable and survives restarts through the instance state.
     */
    private boolean needRefreshAction;

    /**
     * True while the track-info result dialog should be on screen. The dialog's OK and cancel
     * listeners clear it, onPrepareDialog only fills the views while it is set, and a restored
     * true value makes onCreate start the playlist load with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's copy of the list. It can be the very instance the service holds, when
     * onServiceConnected adopts it, or a separate one, which is why the shuffle code compares
     * instances and lists separately. It stays null until a static list is built or a
     * playlist-manager broadcast delivers one.
     */
    private Playlist playlist;

    private CacheListenerHolder cacheStore;

    // seek controls handling
    private SeekBar seekBar;
    /**
     * These view references are looked up lazily with findViewById and cached; onStop nulls
     * trackTitleView and seekBar so they are looked up again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Only one of the two buttons is visible at a time: updatePlayPauseButtons shows pause and
     * hides play only while the service is playing this activity's list.
     */
    private ImageButton playButton, pauseButton;

    // toasts are reused
    private Toast toast = null;

    // colors
    private int activeColor = 0xdfffffff;      // active text color on toolbar
    /**
     * Both colors start with the same value and are recomputed by applyColors from the toolbar
     * theme or from the text color passed to onToolbarSwatchReady; active tints controls in use,
     * inactive tints the shuffle and repeat indicators when their mode is off.
     */
    private int inactiveColor = 0xdfffffff;    // inactive text color on toolbar
    /**
     * Background given to the music controls when onToolbarSwatchReady receives a color other than
     * -1.
     */
    private int toolbarColor;

    // status text
    private String statusText;

    // Asset stuff
    private AudioService audioService;

    private AudioServiceReceiver unusedReceiverPlaceholder;

    // cache service data
    private boolean cacheBound;
    /**
     * Set by cacheConnection and read both on the main thread and from the worker thread of
     * CacheSyncTask. While it is null, the cache menu actions fall back to starting
     * AudioCacheService with an intent, and cancelling a download is not possible.
     */
    private AudioCacheService cacheService;

    /**** Service binding state ****/

    // whether we're bound to the AudioService
    private boolean serviceBound = false;

    // whether a bind has been requested but not completed yet
    private boolean bindRequested = false;

    // context menu options
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    /**
     * Nothing in this class changes these flags, so every context-menu entry and the share action
     * are offered; the ringtone entry is further limited to devices with a phone radio.
     */
    private boolean showShareAction = true;

    // visible state of the playing indicator
    private boolean blinkVisible = false;

    // Handler object is used for all delayed events in this Activity
    private final Handler handler = new Handler();

    private int lastRotation = -1;

    // Defines callbacks for service binding, passed to bindService()
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is a local ServiceBinder whose serviceReference yields the AudioService
            // object itself, so from here on the activity calls the service's methods directly
            // rather than through messages.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // The seek bar, times and play/pause buttons can only be filled once the service is
            // known, so they are refreshed as soon as the bind completes.
            updateSeekBar();

            // if player is paused when we're activated, blink indicator
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) blinkController.startBlinking();
            }

            // Playlist exchange: if the service already holds a non-empty copy of the same list,
            // the activity adopts the service's instance, which carries the live current index and
            // playback state; otherwise the activity's list is handed to the service.
            if (playlist != null && audioService != null) {
                Playlist playlistFromService = audioService.getPlaylist();

                if (playlistFromService != null && playlistFromService.size() != 0) {
                    // the service has a playlist with tracks; see if it is ours
                    if (playlist.isSameList(playlistFromService)) {
                        // get the most up-to-date version
                        playlist = playlistFromService;

                        // retryCount and auto resume are reset every time this activity hands a
                        // playlist to the service or adopts the service's one.
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        // The adapter gets the adopted instance so the rows show the track and
                        // state the service is actually on.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlistFromService);
                        }
                    }
                } else {
                    // service doesn't have a playlist or it is empty, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                }

                // Autoplay waits for the bind because playTrack needs the service; clearing the
                // flag keeps a later reconnect from restarting track 0.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // update indicators
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared here; audioService keeps its reference until onDestroy sets
            // it to null.
            serviceBound = false;
        }
    };

    // defines callbacks for cache service binding
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService) serviceBinder.serviceReference.get();
            cacheBound = true;

            // restore cache store from disk (if it exists)
            cacheService.switchCache("Audio317014_cache.dat");
            // Starts a CacheSyncTask now that cacheService is set, so the rows' cache states are
            // reconciled as soon as the cache service is available.
            updateCacheState();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // The cache store is dropped with the binding, while cacheService itself keeps its
            // reference.
            cacheBound = false;
            cacheStore = null;
        }
    };

    /******************** timer support for playing indicator *********************/

    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // Each run flips the current-time view between visible and invisible, so repeated runs
            // make it blink while paused. Because the flip can end on INVISIBLE, every caller of
            // stopBlinking sets the view back to VISIBLE itself.
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    // update the UI based on timer
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reschedules itself on the seek bar every 1000 ms only while the service reports
            // playing, so a pause or stop ends the loop after at most one more run; updateSeekBar
            // starts it again.
            if (audioService != null) {
                if (seekBar != null) {
                    int playerTime = audioService.getCurrentPosition();

                    // -1 is the service's value for no position; the bar still receives it, and a
                    // ProgressBar clamps progress to its minimum, while the text falls back to
                    // 0:00.
                    if (playerTime != -1) {
                        seekBar.setProgress(playerTime);
                        setCurrentTime(TimeFormatter.format(playerTime));
                    } else {
                        seekBar.setProgress(playerTime);
                        setCurrentTime("0:00");
                    }

                    // if player is still playing, schedule next update
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track: the title, then whichever of artist, album and year are
     * non-empty in parentheses, then the track uri when shouldShareUri allows. For example title
     * "Song", artist "A", no album and year "1999" give "Song (A, 1999)". A null item, or one with
     * neither title nor uri, passes an empty string into the listening_to format.
     */
    private String getListeningText(AudioItem audioItem) {
        String listeningText = "";

        String itemInfo = "";

        if (audioItem != null) {
            itemInfo = audioItem.title;

            // fields can be null
            if (itemInfo != null && itemInfo.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum  = album != null && album.length() > 0;
                boolean hasYear   = year != null && year.length() > 0;

                // assemble as many of the artist, album, year as available
                if (hasArtist || hasAlbum || hasYear) {
                    itemInfo += " (";

                    // Separators go only between parts that are present, so there is never a
                    // leading or trailing comma: artist alone gives "(A)", album and year give
                    // "(B, 1999)", and artist, album and year give "(A, B, 1999)".
                    if (hasArtist) {
                        itemInfo += artist;

                        if (hasAlbum) {
                            itemInfo += (", " + album );
                        }

                        if (hasYear) {
                            itemInfo += (", " + year);
                        }
                    } else if (hasAlbum) {
                        itemInfo += album;

                        if (hasYear) {
                            itemInfo += (", " + year);
                        }
                    } else if (hasYear) {
                        itemInfo += year;
                    }

                    itemInfo += ")";
                }

                // append the track address for online items
                if (audioItem.shouldShareUri()) {
                    // itemInfo is always non-empty in this branch because a title exists, so a
                    // space always separates it from the uri.
                    if (itemInfo.length() > 0) {
                        itemInfo += " ";
                    }

                    itemInfo += audioItem.uri;
                }
            } else {
                // Without a title the uri alone stands in for the item, and no artist, album or
                // year is added even if present.
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    itemInfo = audioItem.uri;
                } else {
                    itemInfo = "";
                }
            }
        }

        listeningText = getString(R.string.listening_to, itemInfo);

        return listeningText;
    }

    // sets a sound once we are allowed to write to external storage,
    // otherwise asks for the permission
    private void handleStorageAccess(int requestCode, int position) {
        // The request is stored first so that the rationale dialog's listener and
        // onRequestPermissionsResult can find it later. Codes 1, 2 and 3 mean ringtone,
        // notification sound and alarm sound, the same values used as context-menu group ids.
        pendingRequestCode = requestCode;
        pendingPosition = position;

        // A result other than PERMISSION_GRANTED means write access to external storage is
        // missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the permission is only requested
            // after the user confirms; the listener uses the stored pendingRequestCode because it
            // runs after this method has returned.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio317014.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // The negative button or any other button abandons the
                                    // request, so a later permission result finds nothing pending.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                // Without a rationale the system permission dialog is shown at once, and its
                // answer arrives in onRequestPermissionsResult under the same request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            }
        } else {
            // The permission is already held, so the sound is set right away; an unknown code sets
            // nothing but still clears the pending request.
            switch (requestCode) {
                case 1:
                    setAsSound(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // the pending request is done
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. onCreate passes 86400000, which is 24 hours, or 0 while a track-info dialog or
     * lookup is being restored, and onRestart passes 86400000. The manager replies through
     * broadcasts that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long maxPlaylistAgeMilliseconds) {
        Intent startIntent = new Intent("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.LOAD",
                null, this, Audio317014_PlaylistManager.class);

        startIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio317014_playlist.json");
        startIntent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxPlaylistAgeMilliseconds);

        startService(startIntent);
    }

    /** Ends the lookup: no task or item is pending any more. */
    void clearTrackInfo() {
        trackInfoTask = null;
        gettingTrackItem = null;
    }

    /** New track info shows from its top. */
    void refreshTrackInfoView() {
        trackInfoScrollY = 0;
    }

    /** Marks the track-info dialog as showing, so that it is saved and shown again after a restart. */
    void updateTrackInfoFlags() {
        showingTrackInfo = true;
    }

    /**
     * Receives the lookup result, possibly from a lookup task's callback, so it clears the pending
     * lookup at once and posts the UI work to the main thread. There the progress dialog 3 is
     * removed and the result dialog 2 is shown; stream data is added only when a non-empty result
     * came back, otherwise just the title and description are shown.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult trackResult) {
        trackInfoTask = null;
        gettingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // dismiss the progress dialog
                    removeDialog(3);

                    // The comparison is by reference, so a result only counts as empty when it is
                    // the very object that LoadResult.empty() returns.
                    if (trackResult != null && trackResult != LoadResult.empty()) {
                        String lineFeed = System.getProperty("line.separator");

                        // if we have song data from the Shoutcast server, display it first
                        if (trackResult.getSongTitle().length() > 0) {
                            // Two line separators put a blank line between the track's own title
                            // and the song title reported by the stream server.
                            trackInfoTitle = (audioItem.title + lineFeed + lineFeed + trackResult.getSongTitle());
                        } else {
                            trackInfoTitle = audioItem.title;
                        }

                        // A status of 0 selects the offline text and any other value the online
                        // text; the following lines format the current and unique listeners, the
                        // peak and maximum listeners, and the bitrate, one per line.
                        trackInfoShoutcast = (trackResult.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineFeed
                                + getString(R.string.metadata_current_listeners, trackResult.currentListeners, trackResult.uniqueListeners) + lineFeed
                                + getString(R.string.metadata_peak_listeners, trackResult.peakListeners) + lineFeed
                                + getString(R.string.metadata_max_listeners, trackResult.maxListeners) + lineFeed
                                + getString(R.string.metadata_bitrate, trackResult.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }

                    // set the rest of the display data
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // New info always starts scrolled to the top, replacing any position saved
                    // from an earlier dialog.
                    trackInfoScrollY = 0;

                    // show the dialog
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * SHUFFLE only re-tints the current icon with the active color; any other mode reloads the
     * shuffle drawable and tints it with the inactive color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                case SEQUENTIAL:
                default:
                    Drawable shuffleBitmap = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleButton.setImageDrawable(shuffleBitmap);
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

                    break;
            }
        }
    }

    /**
     * Applies the mode to the activity's list and to the service's list, then updates the
     * indicator, stores the mode and shows an optional toast. When both lists are one instance it
     * has already been reshuffled above, so the service's list is reshuffled only when it is a
     * different instance, which keeps a single list from being shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        // change the UI list object to the new shuffle mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.reshuffle();
            }
        }

        // change the player's playlist (if any)
        Playlist playerPlaylist = null;

        if (audioService != null) {
            playerPlaylist = audioService.getPlaylist();
        }

        if (playerPlaylist != null) {
            playerPlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // reshuffle unless it matches the UI playlist
                if (playlist == null || !playerPlaylist.isSameInstance(playlist)) {
                    playerPlaylist.reshuffle();
                }
            }
        }

        // set the indicator
        updateShuffleIndicator(shuffleMode);

        // save the shuffle mode in preferences
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", Context.MODE_PRIVATE);

        // The mode is stored by its enum name so getShuffleMode can read it back with valueOf;
        // commit writes the change synchronously.
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }

        // show the user a message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF and any unlisted mode show the plain repeat icon in the inactive color; ONE_TRACK shows
     * the repeat-one icon and ALL_TRACKS the plain icon, both in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null) {
            switch (repeatMode) {
                case OFF:
                    Drawable repeatBitmapEmpty = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatBitmapEmpty);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    Drawable repeatBitmapOnce = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(repeatBitmapOnce);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    Drawable repeatBitmapFilled = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatBitmapFilled);

                    int themePrimaryColor = ThemeUtils.getColorAttribute(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(themePrimaryColor);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

                    break;
                default:
                    Drawable repeatBitmapDefault = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(repeatBitmapDefault);
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Unlike shuffle, the service is told through its own setRepeatMode call rather than by
     * editing its playlist, while the activity's list gets the field directly; the name stored
     * under REPEAT_MODE is what getRepeatMode reads back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        // change the player to the new repeat mode
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // change the UI list object to the new repeat setting
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        // set the indicator
        updateRepeatIndicator(repeatMode);

        // save the repeat mode to preferences
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        // show the user a message
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * One click listener serves both buttons and tells them apart by the which argument; the
     * cancel listener covers a dismissal without any button, which calls neither button handler.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * active is the caller's playing flag; it is combined with isPlayingThisPlaylist, so while
     * another list plays, this screen keeps showing the play button.
     */
    private void updatePlayPauseButtons(boolean active) {
        // only show as active if this playlist is playing
        active = active && isPlayingThisPlaylist();

        // Both buttons are looked up once and then reused from their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // whether the cached copy of a track exists on disk
    private boolean isCachedFileAvailable(String trackUri) {
        // A bound cache service is needed to map the uri to a file path; a null or empty uri, or
        // no binding, counts as not available.
        return cacheService != null && trackUri != null && trackUri.length() > 0
                && new File(cacheService.getFilePath(trackUri)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml and false for a null uri;
     * onPrepareDialog uses it to skip the stream lookup for a stream recorded as failing.
     */
    private boolean isNewBadHtml(String trackUri) {
        if (trackUri != null && !trackUri.equals(lastBadHtml)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Explains the need first, then opens the system screen that lets this package change system
     * settings, with request code 50; onActivityResult picks the stored request up again when the
     * right has been granted.
     */
    private void requestWriteSettings(int requestCode, int position) {
        // save the request info
        pendingRequestCode = requestCode;
        pendingPosition = position;

        String writeSettingsPermissionRequested = getString(R.string.write_settings_permission_request);

        showConfirmDialog(writeSettingsPermissionRequested,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The data uri names this app's package, so the settings screen
                                // opens on this app's own entry.
                                intent.setData(Uri.parse("package:com.telbevik.jassmanaknewsongs"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // the user didn't tap OK; reset pending status
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // the user cancelled the dialog; reset pending status
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                }
        );
    }

    // hands the service playlist over to the newly loaded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Before the new list replaces the service's list, it inherits the service's current track
        // and playback state. If the service holds a list that is neither equal to the activity's
        // old list nor the same list as the new one, the method returns and the service keeps its
        // own list.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();

            if (serviceList != null) {

                // When the service list equals the activity's old list, no index is carried over
                // and only the playback state is copied below.
                if (!serviceList.isEqualTo(playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }

                    // Starts from the service list's index; if that is -1 or its item is not the
                    // track the service is actually on, the current track is looked up in the new
                    // list, first as an item and then by uri. For example a track that moved from
                    // row 4 to row 6 is found at 6.
                    int currentPosition = serviceList.getCurrentIndex();

                    if (currentPosition == -1
                            || !AudioItem.areSame(serviceList.getItem(currentPosition), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null) {
                            currentPosition = newPlaylist.indexOfItem(currentTrack);

                            if (currentPosition == -1) {
                                currentPosition = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentPosition = -1;
                        }
                    }

                    // An index that is not valid in the new list, such as -1, leaves the new
                    // list's own current index unchanged.
                    if (newPlaylist.isValidIndex(currentPosition)) {
                        newPlaylist.setCurrentIndex(currentPosition);
                    }
                }

                // The playback state is copied whenever the service had a list, even when the
                // index step above was skipped.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also runs when the service had no list at all, so a first load hands the new
            // playlist to the service.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * One Toast object is kept and its text replaced, so a new message updates the toast on
     * screen; null or empty text leaves the last toast as it was.
     */
    private void showToast(String toastText) {
        // if text is null or empty just leave the existing text
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Sets activeColor from the passed color or, for -1, from the toolbar theme's text color.
     * inactiveColor starts equal to it and is derived from the theme text color and activeColor
     * when a toolbar theme exists. Play, pause, prev, next, title and times take the active color;
     * shuffle and repeat start inactive until their update methods change them.
     */
    private void applyColors(int toolbarTextColor) {
        // -1 means no color was chosen, so use the toolbar theme
        if (toolbarTextColor == -1) {
            int toolbarText = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

            // A result of 0 means the theme attribute is missing, so activeColor keeps whatever
            // value it had before.
            if (toolbarText != 0) {
                activeColor = ThemeUtils.getActiveColor(ThemeUtils.getThemeTextColor(this, toolbarText));
            }
        } else {
            activeColor = toolbarTextColor;
        }

        inactiveColor = activeColor;

        int themeId = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, themeId), activeColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);

        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the row holds a track,
     * the track is not a live stream and, for a ringtone, the device has a phone radio; each
     * failure shows its own long toast. The setting itself is done by SetRingtoneService, which
     * gets the item, the playlist's folder and the RingtoneManager type.
     */
    private void setAsSound(int position, int which) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // get the selected track
            AudioItem ringtoneItem = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    ringtoneItem = playlist.getItem(position);
                }

                if (ringtoneItem != null) {
                    // live streams can't be set as sounds
                    if (ringtoneItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeName(which)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasCellularNetwork() && which == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // set it using a service
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        // which is the RingtoneManager type chosen by the caller, and getTypeName
                        // above accepts only the ringtone, notification and alarm types.
                        intent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.AUDIO_ITEM", ringtoneItem);
                        intent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_TYPE", which);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeName(which)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // set the total time display
    private void setTotalTime(String totalTimeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(totalTimeString);
        }
    }

    // sets the playlist's current index and starts playing it in the service
    private void playTrack(int position) {
        // The index is set before the list is handed over so the service starts from this row; the
        // adapter lookup only checks that the position holds a track.
        if (playlist != null)
            playlist.setCurrentIndex(position);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = adapter.getItem(position);
        }

        // Without a connected service nothing is played, though the index change above still
        // stands.
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            // Handing a list over always resets the retry count and any pending resume, as
            // onServiceConnected does.
            audioService.retryCount = 0;
            audioService.setResumePending(false);

            // now spawn the service to play audio
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.TRACK_INDEX", position);
            // The service is started as well as bound, so playback keeps running after onStop
            // unbinds.
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar call set the title from
            // the service's now-playing text.
            trackTitleView = null;

            // With no binding yet the same intent is used to bind; onServiceConnected then
            // refreshes the seek bar.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    // set the current time display
    private void setCurrentTime(String currentTimeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(currentTimeString);
        }
    }

    /**
     * Returns "audio_event", built by lower-casing the activity type name and adding a suffix.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its localised name for the error toasts; any other value
     * throws IllegalArgumentException, so callers must pass one of the three types.
     */
    private String getTypeName(int which) {
        String typeName;

        switch (which) {
            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + which);
        }

        return typeName;
    }

    /**
     * statusText is updated even when the view is missing, because it is saved in the instance
     * state and compared against the no_track text by the broadcast receiver.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Builds an empty automatic playlist shell carrying the current modes and this activity's
     * class name, stores it as the manager's current playlist, and asks the manager to fill it
     * from the four track resource arrays and save it to the JSON file. The refresh spinner
     * started here is stopped by PlaylistManagerReceiver on an EXPANDED broadcast or an
     * ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio317014_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio317014/playlist_798125_702461_317014";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // The shell reaches the manager through its static setter, not through the intent extras.
        Audio317014_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317014_track_files);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317014_track_titles);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317014_track_descriptions);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317014_track_types);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio317014_playlist.json");
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshSpinner();
    }

    /**
     * Creates the adapter on first use, passing this activity for its first three arguments; later
     * calls only swap in the current playlist. It then scrolls back to the row saved by
     * saveListPosition and handles a pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio317014));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // restore the list position
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                // Read from this activity's own preferences file, defaulting to row 0 when nothing
                // was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            // Autoplay here needs the service; when it is not connected yet the flag stays set and
            // onServiceConnected plays track 0 instead.
            if (autoPlayPending && playlist != null && audioService != null) {
                boolean isServicePlaylist = playlist.isSameList(audioService.getPlaylist());

                // && binds tighter than ||, so this plays when the service is stopped, or when it
                // is paused on a different list; a paused copy of this list is left for the user
                // to resume.
                if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Preferences are the source of truth: the stored name defaults to OFF, so valueOf yields a
     * mode whenever preferences exist, and the playlist or service values are only reached if
     * getSharedPreferences returns null. A stored name that is not a RepeatMode makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode, read from PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity", Context.MODE_PRIVATE);

        if (prefs != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible and the manager
     * returns -1, together with the list's playback state and current index, in this activity's
     * own preferences; refreshAdapter reads listIndex back.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {
                firstVisible = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service's list is the same list as this activity's, whether playback is
     * playing, paused or stopped.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Settings.System.canWrite exists from Android M (API 23); on earlier versions there is no
     * runtime check for this right, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Checks for a phone radio rather than a live connection: PHONE_TYPE_NONE means none, and a
     * missing telephony service is counted as having one.
     */
    private boolean hasCellularNetwork() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Replaces the refresh action with a progress layout if the menu item exists; otherwise
     * records the request in refreshSpinning so onCreateOptionsMenu starts the spinner once the
     * item is created.
     */
    private void showRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            // start spinning once the action item exists
            refreshSpinning = true;
        }
    }

    /**
     * A null action view brings back the plain refresh icon, and the pending flag is cleared in
     * either case.
     */
    private void hideRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }

        refreshSpinning = false;
    }

    /**
     * Looks the bar up again on every call and enables it only while the service holds this
     * activity's list. With a current track it sets the maximum to the duration, fills position
     * and times, and starts progressUpdater while playing; it then installs the listener that
     * seeks on user drags and sets the play/pause buttons.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    // A position or duration of -1 falls back to progress 0 and the text 0:00 in
                    // the branches below.
                    seekBar.setMax(audioService.getDuration());

                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();

                    if (duration != -1) {
                        setTotalTime(TimeFormatter.format(duration));
                    } else {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only user drags seek, since setProgress calls from the code arrive with
                        // fromUser false; the seek goes to the service only when it holds this
                        // list, while the time text follows the drag either way.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar bar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar bar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes the activity's playlist as the manager's current playlist and asks the manager to
     * write it to the JSON file; PlaylistManagerReceiver takes no action on the resulting SAVED
     * broadcast.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.action.SAVE",
                null, this, Audio317014_PlaylistManager.class);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio317014_playlist.json");
        Audio317014_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A tap on a row plays that row; negative indexes from the adapter are ignored.
     */
    @Override
    public void onItemClick(int playlistIndex) {
        if (playlistIndex >= 0) {
            playTrack(playlistIndex);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids carry the action and item ids carry the row: 6 track info, 1 ringtone, 2
     * notification sound, 3 alarm sound, 4 share, and onContextItemSelected also handles groups 11
     * to 19 used for cache and playback entries. Nothing is added for an invalid row, and track
     * info is offered only when the row holds an item.
     */
    @Override
    public void populateContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // build the list of menu items
            if (showRingtoneMenu && hasCellularNetwork()) {
                // The ringtone entry is hidden on devices without a phone radio, matching the
                // check setAsSound makes before setting a ringtone.
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationMenu) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmMenu) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }

            // CacheMenu receives the playlist and both services, which may be null when not bound,
            // to add the cache and playback entries for this row.
            CacheMenu.addEntries(menu, position, playlist, audioService, cacheService);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317014_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared static checker with the fixed "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettings. When the right
     * was granted and a request is still pending, the flow continues with the storage permission
     * step; when it was not granted, the pending request is dropped. Every result is also passed
     * to the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // result of the write settings screen
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both values must still be set, since a negative button or cancel on the earlier
                // dialog resets them to -1.
                if (pendingRequestCode != -1 && pendingPosition != -1) {
                    handleStorageAccess(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**************************************** event handlers ******************************************/

    @Override
    public void onClick(View v) {
        // Dispatches the music-control buttons by view id. Play hands the activity's list to the
        // service and resumes at its current index; pause and stop act on whatever the service is
        // playing; prev and next move the service when it holds this list, and otherwise only move
        // this list's current row.
        if (v != null) {
            int buttonID = v.getId();

            if (buttonID == R.id.play) {
                if (audioService != null) {
                    // The list is handed over on every play press, so pressing play while another
                    // screen's list is loaded switches the service to this one.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Without a playlist the service is asked to start at index 0.
                    intent.putExtra("com.telbevik.jassmanaknewsongs.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    intent.putExtra("com.telbevik.jassmanaknewsongs.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (buttonID == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (buttonID == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }
            } else if (buttonID == R.id.prev) {
                boolean wasPlayingThisPlaylist = isPlayingThisPlaylist();

                // The service changes track itself and broadcasts the change, which
                // AudioServiceReceiver uses to refresh the controls.
                if (wasPlayingThisPlaylist) {
                    // let the service go back and inform us via a broadcast
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    // With no service list to move, only this list's current row changes and the
                    // rows are redrawn; nothing starts playing.
                    if (playlist != null) {
                        // move to the previous track in the offline playlist
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if (buttonID == R.id.next) {
                boolean wasPlayingThisPlaylist = isPlayingThisPlaylist();

                if (wasPlayingThisPlaylist) {
                    // let the service advance and inform us via a broadcast
                    Intent intent = new Intent(audioService.getNextAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                } else {
                    if (playlist != null) {
                        // move to the next track in the offline playlist
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            // toggle shuffle
            else if (buttonID == R.id.indicator_shuffle) {
                // Toggles between the two shuffle modes, reading the current one from preferences
                // rather than from either playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            // cycle repeat
            else if (buttonID == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own
                // toast.
                Playlist.RepeatMode repeatMode = getRepeatMode();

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
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row index set by populateContextMenu and the group id selects the action.
     * An item id of -1 and any unknown group go to the base class; every known group counts as
     * handled even when its guards skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        boolean eventHandled;

        if (index != -1) {
            switch (item.getGroupId()) {
                // Set Ringtone
                case 1:
                    // The write-settings right comes first; if it is already held the storage
                    // permission step runs at once, otherwise the settings screen opens and
                    // onActivityResult resumes from the stored request.
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            handleStorageAccess(1, index);
                            break;
                        }

                        requestWriteSettings(1, index);
                    }
                    break;
                // Set Notification Sound
                case 2:
                    // Same two-step permission flow as the ringtone case, under request code 2.
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            handleStorageAccess(2, index);
                            break;
                        }

                        requestWriteSettings(2, index);
                    }
                    break;
                // Set Alarm Sound
                case 3:
                    // Same two-step permission flow as the ringtone case, under request code 3.
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            handleStorageAccess(3, index);
                            break;
                        }

                        requestWriteSettings(3, index);
                    }
                    break;
                // Share
                case 4:
                    if (showShareMenu) {
                        Intent shareIntent;

                        // Shares the row through getListeningText; a missing playlist or item
                        // shows an error toast and nothing is shared.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                String listeningText = getListeningText(audioItem);

                                // An empty text falls back to the app's title in the same
                                // listening_to format.
                                if (listeningText.length() == 0) {
                                    listeningText = getString(R.string.listening_to, AppUtils.getTitle(this, titleId));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;
                        }

                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                // Track Info
                case 6:
                    // Only the item is remembered and the progress dialog shown; onPrepareDialog
                    // for dialog 3 then starts the lookup that fits the track.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            gettingTrackItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                // cache and play
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            // With a binding the download is requested directly with autoplay;
                            // without one AudioCacheService is started with a DOWNLOAD intent
                            // whose AUTOPLAY extra is true. AudioCacheServiceReceiver plays a row
                            // whose broadcast carries a true AUTOPLAY extra.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                // no cache service binding, so start it with an intent
                                Intent intent = new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;
                // cache without playing
                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null
                                && audioItem.isCacheable()
                                && !audioItem.type.isLiveStream()) {
                            // The break leaves the switch once the bound service has the request,
                            // skipping the intent fallback below.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                                break;
                            }

                            Intent intent = new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                    break;
                case 13:
                    // Cancelling needs the bound service; there is no intent fallback for it.
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // play
                case 14:
                    // Groups 14 and 15 both start playback of the chosen row.
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 15:
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                // pause the current track
                case 16:
                    // Pause acts only when the row is the current row of the list the service
                    // holds; a menu on any other row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;
                // stop the current track
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.retryCount = 0;
                        audioService.setResumePending(false);

                        Intent intent = new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass());

                        startService(intent);
                    }
                    break;
                // rewind to the beginning
                case 18:
                    // For the row the service is on, the player seeks to 0 and, when bound, the
                    // cached progress is reset; for any other row only the cached progress is
                    // reset, which needs the cache service. The rows are redrawn only when
                    // something was reset.
                    if (audioService != null && playlist != null) {
                        boolean rewound;

                        if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getItemUri(index), 0);
                            }

                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(index), 0);
                            rewound = true;
                        } else {
                            rewound = false;
                        }

                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Delete From Cache
                case 19:
                    // Deletes the cached copy through the bound service or, without a binding,
                    // through a DELETE intent; the cache receiver is registered for DELETED
                    // broadcasts and redraws the rows.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }

                            Intent intent = new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                    break;
                default:
                    // Unknown groups return here, so eventHandled is not set for them.
                    return super.onContextItemSelected(item);
            }

            eventHandled = true;
        } else {
            eventHandled = super.onContextItemSelected(item);
        }

        return eventHandled;
    }

    /**
     * Wires the music controls, the list and its layout manager, restores track-info and spinner
     * state, then gets a playlist in one of three ways: a manager load for an expandable list, a
     * static list built at once from the array resources, or, when the manager is still busy,
     * waiting for its broadcast. Colors start from the theme and are updated later by
     * onToolbarSwatchReady.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio317014_activity_title);

        // inflate the music controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            // The stub is replaced in place by the music_controls layout, which holds the buttons
            // and texts looked up below.
            stub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id declared in the inflated layout instead of replacing it.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);

        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);

        if (button != null) {
            button.setOnClickListener(this);
        }

        ImageButton indicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        indicator = (ImageButton) findViewById(R.id.indicator_repeat);

        if (indicator != null) {
            indicator.setOnClickListener(this);
        }

        // setHasFixedSize lets RecyclerView skip measuring itself again when the adapter's
        // contents change.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // keep the layout manager so we can load and save the list position
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 means the title string id is not known yet; it is used for the share text when
        // nothing is selected.
        if (titleId == -1) {
            titleId = AppUtils.getTitleId(this);
        }

        // whether a track info dialog or lookup is being restored
        boolean unloadedTrackItem = false;

        // The keys read here must match those written in onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored lookup or open dialog makes the playlist load below use a maximum age of
            // 0.
            unloadedTrackItem = gettingTrackItem != null || showingTrackInfo;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Restores the last title text before any service broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        autoPlayPending = false;

        // When the manager is idle this activity starts the work itself; otherwise the manager's
        // broadcast will deliver the list.
        if (!Audio317014_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio317014_track_types, R.array.Audio317014_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours; 0 is passed while track info is being restored.
                startPlaylistLoad((!showingTrackInfo && !unloadedTrackItem ? 86400000L : 0L));
            } else {
                // A list that needs no expansion is built synchronously from the resource arrays,
                // so the adapter can be filled right away.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio317014/playlist_798125_702461_317014";

                // build the static playlist from the array resources
                Playlist.PlaylistExpander resourceExpander = expander.loadTracks(this,
                        R.array.Audio317014_track_files,
                        R.array.Audio317014_track_titles,
                        R.array.Audio317014_track_descriptions,
                        R.array.Audio317014_track_types);
                resourceExpander.creationMode = Playlist.CreationMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.activityClassName = getClass().getName();
                // playlist is set before the service is bound, so onServiceConnected can hand it
                // over or adopt the service's copy.
                playlist = resourceExpander.build();

                refreshAdapter();
            }
        } else {
            // the playlist manager is still running
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed again; after a restart they already came
                // from the saved state above.
                boolean isExpandable = Playlist.isExpandable(this, R.array.Audio317014_track_types, R.array.Audio317014_track_files);
                playlistExpandable = isExpandable;
                needRefreshAction = isExpandable;
            }

            // An expansion in progress gets its spinner back; a load in progress shows none.
            if (Audio317014_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Volume controls should affect music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdCallbackDispatcher.showContentAd(this, contentAdLayout);

        Display windowDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (windowDisplay != null) {
            lastRotation = windowDisplay.getRotation();
        }

        // -1 makes applyColors use the toolbar theme until onToolbarSwatchReady supplies a color.
        applyColors(-1);
    }

    /**
     * Dialog 2 is the track-info result and dialog 3 the indeterminate progress shown during the
     * lookup; both are managed dialogs, created once and refilled in onPrepareDialog. The result
     * dialog's view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach
     * its children.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Track Info dialog
            case 2:
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing with OK or a cancel clears the flag, so the dialog is
                                // not saved and shown again after a restart.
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

            // progress dialog while getting track info
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // stop the lookup if it is still running
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackItem = null;
                            // removeDialog dismisses the managed dialog and forgets it, so it is
                            // not restored after a restart.
                            removeDialog(3);
                        }
                    }
                });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the list menu, pins the share item to the action bar and keeps refresh only when
     * needRefreshAction is set. refreshMenuItem is remembered so the spinner can be attached, and
     * a spinner requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (refreshSpinning) {
                showRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Tears down what outlives the screen: the lookup task, the service reference and the blink
     * posts.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (trackInfoTask != null) {
            // cancel(true) also interrupts the task's worker thread if it is running.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        gettingTrackItem = null;
        audioService = null;
        // The blink runs on the main thread's handler, which outlives this activity.
        blinkController.stopBlinking();
    }

    /**
     * Returns true for handled items and otherwise defers to the base class. The repeat items need
     * a playlist; the shuffle items always apply but are not marked handled, so the base class
     * also receives them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Scrolls to the current index of this activity's list, which can differ from the
                // service's track when another list is playing.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is replaced by the expansion, so
                // refreshAdapter can scroll back to it afterwards.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }

                break;

            case R.id.share:
                // Prefers what the service has as its current track, using its now-playing text
                // unless it is the no_track placeholder, plus the uri when shouldShareUri allows;
                // otherwise the current row of this list; otherwise the app title.
                String listeningText = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String statusText = audioService.getNowPlayingText();

                    if (statusText != null && statusText.length() > 0
                            && !statusText.equals(getString(R.string.no_track))) {
                        listeningText = getString(R.string.listening_to, statusText);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.shouldShareUri()) {
                        if (listeningText.length() > 0) {
                            listeningText += " ";
                        }

                        listeningText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = getListeningText(playlist.getCurrentItem());
                }

                // if nothing is selected, share the app name
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to, AppUtils.getTitle(this, titleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                handled = true;
                break;

            // Both shuffle items fall through to the base class as well, since handled stays
            // false.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is saved on every pause, so it is available to refreshAdapter the next
     * time the list is shown.
     */
    @Override
    protected void onPause() {
        super.onPause();

        saveListPosition();

        // Paired with onRetainCustomNonConfigurationInstance, which sets the flag when a
        // configuration change retains this instance.
        retainingInstance = false;
    }

    /**
     * Runs before each display of a managed dialog. For dialog 2 it copies the stored strings into
     * the views, hiding a field's heading, divider and text when the field is empty. For dialog 3
     * it starts the lookup that fits the track: stream data for live streams, an asset-file task
     * for bundled files, or a URL metadata task for other tracks.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2:
                // trackInfoView exists only after onCreateDialog(2) has run; while the flag is
                // false the views keep their previous contents.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (textView != null) {
                        // An empty title is replaced by the no-title text rather than hidden like
                        // the other fields.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            String titleText = getString(R.string.track_has_no_title);
                            textView.setText(titleText);
                        }
                    }

                    // a field without data is hidden along with its heading and divider line
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album and year follow the same pattern: a non-empty value shows its
                    // heading, divider and text, and an empty or null value hides all three.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Album
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Year
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Shoutcast
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    // Description
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // restore the saved scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                // Posted so the scroll happens after the new text has been laid
                                // out; scrolling now would be limited by the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // A final local keeps this item for the task callbacks even if gettingTrackItem is
                // cleared in the meantime.
                final AudioItem audioItem = gettingTrackItem;

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // look up the stream's server data unless it failed before
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackItem = audioItem;

                            StreamMetadataTask metadataTask = new StreamMetadataTask(
                                    new Audio317014LoadListener(this, audioItem), new Audio317014TrackInfoFailedTask(this));

                            // The task is stored so that cancelling the progress dialog or
                            // onDestroy can stop it.
                            trackInfoTask = metadataTask;
                            metadataTask.execute(new String[]{audioItem.uri});
                        } else {
                            // A stream already recorded as failing skips the network and shows the
                            // result dialog with the empty result, so only the title and
                            // description appear.
                            showTrackInfo(audioItem, LoadResult.empty());
                        }
                    } else {
                        gettingTrackItem = audioItem;

                        TrackInfoCallback trackInfoCallback = new Audio317014MetadataCallback(this, audioItem);

                        // asset files and remote files are read differently
                        if (audioItem.isAsset()) {
                            AssetFileTask assetFileTask = new AssetFileTask(trackInfoCallback, new Audio317014TrackInfoFailedTask(this));
                            trackInfoTask = assetFileTask;

                            try {
                                String assetFileString = audioItem.uri;
                                // A dialog restored after a rotation comes before the playlist
                                // broadcast, so the manager's playlist stands in until then.
                                Playlist folderPlaylist = playlist != null ? playlist : Audio317014_PlaylistManager.getCurrentPlaylist();
                                String albumFolder = folderPlaylist != null ? folderPlaylist.folder : null;

                                // Asset paths are relative to the playlist's folder when it has
                                // one: folder "album" and uri "a.mp3" open "album/a.mp3".
                                if (albumFolder != null && !"".equals(albumFolder)) {
                                    assetFileString = albumFolder + "/" + assetFileString;
                                }

                                // openFd throws IOException for a missing asset and for one stored
                                // compressed, since only uncompressed assets can be opened as a
                                // file descriptor.
                                assetFileTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetFileString)});
                            } catch (IOException e) {
                                // On failure the pending lookup is cleared before
                                // Audio317014EmptyTrackInfoTask is posted with the item.
                                e.printStackTrace();

                                trackInfoTask = null;
                                gettingTrackItem = null;

                                if (handler != null) {
                                    handler.post(new Audio317014EmptyTrackInfoTask(this, audioItem));
                                }
                            }
                        } else {
                            UrlMetadataTask urlMetadataTask = new UrlMetadataTask(trackInfoCallback, new Audio317014TrackInfoFailedTask(this));
                            trackInfoTask = urlMetadataTask;
                            urlMetadataTask.execute(new String[]{audioItem.uri});
                        }
                    }
                } else if (handler != null) {
                    // nothing to look up
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Removed on a later main-thread pass rather than while the dialog is
                            // still being prepared.
                            removeDialog(3);
                        }
                    });
                }

                break;

            default:
                break;
        }
    }

    /**
     * Each time the menu opens, the submenu entries matching the stored shuffle and repeat modes
     * are checked; a stored repeat mode outside the three known ones checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // handle shuffle_mode
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu shuffleMenu = item.getSubMenu();

            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                int selectedShuffle = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem shuffleItem = shuffleMenu.findItem(selectedShuffle);

                if (shuffleItem != null)
                {
                    shuffleItem.setChecked(true);
                }
            }
        }

        // handle repeat_mode
        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu repeatMenu = item.getSubMenu();

            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int selectedRepeat;

                switch (repeatMode) {
                    case OFF:
                        selectedRepeat = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        selectedRepeat = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedRepeat = R.id.repeat_mode_all;
                        break;
                    default:
                        selectedRepeat = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(selectedRepeat);

                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 match handleStorageAccess; on a grant the stored pendingPosition is used, since
     * the system result carries only the code. A denial or an empty result array sets nothing, and
     * the pending request is cleared in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // whether or not we got permission, the request is finished
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * On returning from the stopped state, an expandable list is refreshed according to the
     * manager's status: EXPANDED starts a new expansion, SAVED a load with the 86400000 ms maximum
     * age, and any other status is left alone.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdCallbackDispatcher.refreshAds();

            PlaylistStatus playlistStatus = Audio317014_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Only records that the instance is retained across a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes what onCreate restores: the pending lookup item, the bad-stream uri, the track-info
     * strings and scroll offset, the spinner and expansion flags, and the title text. The playlist
     * is not written here; onCreate loads or rebuilds it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is taken from the live dialog only while it is showing; otherwise no
        // scroll key is written and onCreate reads 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service at most once (bindRequested blocks a second bind while one is in
     * flight), registers the audio, ringtone, playlist and cache receivers only when not already
     * registered, binds the cache service with its receiver, and refreshes the seek bar. onStop
     * undoes each step, so starts and stops stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start so a changed preference is picked up.
        playerType = PodcastPreferences.getPlayerType(this);

        // only bind once
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.telbevik.jassmanaknewsongs.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.telbevik.jassmanaknewsongs.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it is not running; playerConnection fills
            // audioService when the bind completes.
            bindService(intent, playerConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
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

        // broadcasts from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // The cache receiver and the cache binding share one guard, so they are set up and torn
        // down together.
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

        // On a first start audioService is still null here, so the bar stays disabled until
        // onServiceConnected calls this again.
        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding it, stops the
     * cache sync, and unbinds and unregisters everything onStart set up. Both audio bind flags are
     * cleared so the next onStart binds again; a service started with startService keeps running
     * after the unbind.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // save an expandable playlist unless the manager is busy with it
        if (playlistExpandable && !Audio317014_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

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

        // bindRequested also covers a bind that has not completed yet, so that connection is
        // released too.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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

        // force the views to be looked up again on restart
        trackTitleView = null;
        seekBar = null;

        hideRefreshSpinner();
    }

    /**
     * Receives the toolbar colors: a toolbarColor of -1 leaves the music controls' background
     * alone, and a text color of -1 is passed on to applyColors, which then falls back to the
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int toolbarTextColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyColors(toolbarTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Supplies the audio_main layout; the view lookups onCreate makes right after super.onCreate
     * depend on it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // brings the cache states of the playlist's tracks in line with the player
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * Set by updateCacheState before execute; the worker thread reads the owner's playlist and
         * both services through it.
         */
        Audio317014 owner;

        /**
         * Walks every row and, for rows the cache knows, clears the downloaded flag when there is
         * no network or the file is gone, starts queued downloads when Wi-Fi downloads are
         * enabled, and marks tracks stopped that show as playing or streaming but are not the
         * service's current item. The service's current row is then set to STREAMING, PLAYING or
         * PAUSED. Returns whether any state changed.
         */
        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed;

            if (owner.playlist != null && owner.cacheService != null) {
                boolean hasNetwork = NetworkUtils.isAvailable();
                boolean cacheOnWifi = NetworkUtils.isWifiDownloadEnabled();

                if (owner.audioService != null) {
                    boolean isCurrentPlaylist = owner.playlist.isSameList(owner.audioService.getPlaylist());
                    // itemIsCurrent is only used together with isCurrentPlaylist, so the empty item
                    // only fills the slot when the service holds another list.
                    AudioItem playerCurrent = (isCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty());
                    int playlistCount = owner.playlist.size();
                    changed = false;

                    // isCancelled is checked on every row so a newer sync or onStop can end a long
                    // walk early.
                    for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean itemIsCurrent = audioItem.isSameAs(playerCurrent);

                            if (owner.cacheService.hasItem(trackUri)) {
                                CacheItem cacheItem = owner.cacheService.getItem(trackUri);

                                // drop the cached flag if the file can't be used
                                if (cacheItem.downloaded) {
                                    // With no network even an existing file counts as unusable, so
                                    // its downloaded flag is cleared.
                                    boolean canHaveIt = hasNetwork && owner.isCachedFileAvailable(trackUri);

                                    if (!canHaveIt) {
                                        owner.cacheService.setDownloaded(trackUri, false);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.status;

                                // Queued tracks only start when Wi-Fi downloads are enabled, and
                                // live streams or uncacheable tracks are never started.
                                if (cacheOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    // start caching queued tracks
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !itemIsCurrent)) {
                                    // A track left marked as playing or streaming while the
                                    // service is on another list or another row is reset to
                                    // STOPPED.
                                    owner.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // Runs whether or not the cache already knows the track, so the
                            // current row follows the player; a player that is neither playing nor
                            // paused changes nothing here.
                            if (isCurrentPlaylist && itemIsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                        changed = true;
                                    } else {
                                        owner.cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                        changed = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // without the player, only drop cached flags of unusable files
                    int playlistCount = owner.playlist.size();
                    changed = false;

                    for (int index = 0; index < playlistCount && !isCancelled(); index++) {
                        AudioItem audioItem = owner.playlist.getItem(index);

                        if (audioItem != null) {
                            String trackUri = audioItem.uri;

                            if (owner.cacheService.hasItem(trackUri)
                                    && owner.cacheService.getItem(trackUri).downloaded
                                    && !(hasNetwork && owner.isCachedFileAvailable(trackUri))) {
                                owner.cacheService.setDownloaded(trackUri, false);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                changed = false;
            }

            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Runs on the main thread; the rows are redrawn only when something changed and the
            // task was not cancelled, and a cancelled task does not reach this method at all.
            boolean changed = ((Boolean) result).booleanValue();

            if (!isCancelled() && changed && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager: LOADED and EXPANDED replace the activity's list with the
     * manager's current one, reapply the stored modes and hand it to the service; NOT_LOADED
     * starts an expansion; an ERROR with status ERROR_EXPANDING stops the spinner. A SAVED
     * broadcast matches no branch.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasPlayingThisPlaylist = false;

                if (audioService != null) {
                    // A service with no list counts as playing this one, so the new list is handed
                    // to it below.
                    wasPlayingThisPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio317014_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The stored modes override whatever the loaded file carried.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist copies the service's current track and state into the
                    // new list before the adapter shows it.
                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back to the file with the modes just applied.
                    savePlaylistFile();

                    // When the service had no list or had this one, the list is handed over again
                    // and the retry count reset.
                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updateSeekBar();

                    // A paused player of this list gets the blinking time display, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.startBlinking();
                        }
                    }
                }
            } else if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the list is built afresh from the resource arrays.
                expandPlaylist();
            } else if ("com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlayingThisPlaylist = false;

                if (audioService != null) {
                    wasPlayingThisPlaylist = (audioService.getPlaylist() == null || audioService.getPlaylist().isSameList(playlist));
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio317014_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (wasPlayingThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist is stopped even when the manager returned
                // no playlist.
                hideRefreshSpinner();
            } else if (!"com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.telbevik.jassmanaknewsongs.Audio317014.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.telbevik.jassmanaknewsongs.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Handles every cache broadcast the same way: when the broadcast names a row of this list and
     * carries a true AUTOPLAY extra, that row is played; the rows are then redrawn so their cache
     * states show.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded to be played starts once its file is there.
            int position = playlist != null
                    ? playlist.indexOfUri(intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI")) : -1;
            // indexOfUri gives -1 for a uri outside this list, and with no playlist position is -1
            // too, so nothing plays in either case.
            if (position != -1 && intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false)) {
                playTrack(position);
            }
            // Redraws the rows after every cache broadcast, whatever its action.
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Reconciles the cache's entries with the list and the player in the background. */
    private void updateCacheState() {
        // The previous task is cancelled, not waited for; a cancelled task ends its loop early and
        // does not redraw.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
        }
        cacheSyncTask = new CacheSyncTask();
        // owner must be set before execute, because doInBackground reads it on the worker thread.
        cacheSyncTask.owner = this;
        cacheSyncTask.execute();
    }

    /**
     * Keeps title, seek bar, buttons and the blinking time in step with the service's broadcasts,
     * but only while the service holds this activity's list, so another screen's playback leaves
     * these controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        // keeps the controls in sync with the playback state
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // only update if this playlist is the active one
            if (isPlayingThisPlaylist()) {
                if ("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    String playbackStateString = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.STATE");

                    // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                    // name throws IllegalArgumentException; either broadcast is ignored.
                    AudioService.PlaybackState playbackState;
                    try {
                        playbackState = AudioService.PlaybackState.valueOf(playbackStateString);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }

                    // Preparing resets bar and time to zero and shows pause; Stopped does the same
                    // but shows play and clears the title unless it already shows no_track;
                    // Playing refreshes the bar and shows pause; Paused shows play and starts
                    // blinking.
                    switch (playbackState) {
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayPauseButtons(true);

                            // Blinking may have left the time view invisible, so it is made
                            // visible again after stopping.
                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseButtons(false);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // The no_track placeholder is kept, while any other title is blanked
                            // once playback stops.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }

                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);

                            if (blinkController != null && currentTimeView != null) {
                                blinkController.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        case Paused:
                            updatePlayPauseButtons(false);

                            if (blinkController != null) {
                                blinkController.startBlinking();
                            }

                            break;

                        default:
                            break;
                    }

                    // Every state change reconciles the cache states and redraws the rows, so the
                    // marker for the current track follows the player.
                    updateCacheState();
                    // redraw the rows
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.jassmanaknewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // A missing extra gives position 0.
                        int seekPosition = intent.getIntExtra("com.telbevik.jassmanaknewsongs.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telbevik.jassmanaknewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String newStatusText = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.NOW_PLAYING_TEXT");

                    // Empty text becomes the no_track placeholder; non-empty text arriving while
                    // the player is stopped blanks the title instead, unless the title already
                    // shows no_track.
                    if (newStatusText != null && newStatusText.length() != 0) {
                        // a stopped player clears the title
                        if (audioService != null
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                                && statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newStatusText = "";
                        }
                    } else {
                        newStatusText = getString(R.string.no_track);
                    }

                    setTrackTitle(newStatusText);
                } else if (!"com.telbevik.jassmanaknewsongs.broadcast.TRACK_CHANGED".equals(action)
                        && "com.telbevik.jassmanaknewsongs.broadcast.ERROR".equals(action)) {
                    // An ERROR broadcast puts its message in the title; a TRACK_CHANGED broadcast
                    // matches no branch.
                    String errorMessage = intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

}
