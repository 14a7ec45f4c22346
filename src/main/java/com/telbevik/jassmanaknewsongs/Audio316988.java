/*
 * Drives one audio playlist screen: it lists the tracks in a RecyclerView, lets the user play,
 * pause, seek, shuffle, repeat, share, cache tracks and set them as system sounds, and mirrors
 * what the shared AudioService is doing. The playlist is built straight from array resources or,
 * when expandable, comes from Audio316988_PlaylistManager, which answers LOAD and EXPAND requests
 * with broadcasts. Those broadcasts replace the playlist field and push the new list to the
 * service through syncServicePlaylist. onStart binds AudioService and AudioCacheService and
 * registers four broadcast receivers, and onStop undoes all of it, so the receivers are live only
 * between those two calls. Shuffle and repeat modes are kept in shared preferences and read again
 * whenever they are needed, while track-info lookups run as background tasks whose results come
 * back through showTrackInfo and the two numbered dialogs.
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
import android.support.annotation.ColorInt;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Serves as the click listener for the transport buttons, the row-click listener and the row
 * context-menu builder of its PlaylistAdapter, so onClick, onItemClick and populateContextMenu all
 * arrive here; CacheStateTask also reads several of the fields below from a background thread.
 */
public class Audio316988 extends AndromoActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstLaunch = true;
    /**
     * Static, so one helper is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();
    /**
     * Codes 1 to 3 serve twice: as the pending request type remembered while permissions are
     * sought, and as the request code of the storage-permission prompt, so
     * onRequestPermissionsResult can tell which sound to set; 50 tags the write-settings screen in
     * onActivityResult.
     */
    private static final int SET_RINGTONE_REQUEST = 1;
    private static final int SET_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int SET_ALARM_SOUND_REQUEST = 3;
    private static final int SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Only onToolbarSwatchReady sets this, and only when the swatch supplies a colour other than
     * -1; the colour then paints the music-controls background.
     */
    private int toolbarColor;
    /**
     * -1 means not yet looked up; onCreate fills it from AppUtils, and the share actions fall back
     * to the app title it identifies when they have no track text.
     */
    int titleId = -1;
    // Track request parameters in case we have to ask user for storage permission.
    private int pendingRequestType = -1;
    /**
     * Both pending fields use -1 for nothing pending and are reset together on every outcome: a
     * grant, a denial, a dialog cancel or a request that completes at once.
     */
    private int pendingTrackIndex = -1;
    /**
     * Read again from PodcastPreferences at every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new mode message replaces the one still on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for controls in their on state; applyThemeColors replaces this starting value with the
     * swatch accent or a colour derived from the theme.
     */
    @ColorInt
    private int activeColor = 0xDFFFFFFF;
    /**
     * Tint for the shuffle and repeat icons when their mode is off; applyThemeColors first copies
     * activeColor into it and then derives it from the toolbar theme's text colour when that theme
     * is set.
     */
    @ColorInt
    private int inactiveColor = 0xDFFFFFFF;
    // Keep track of connection to the AudioService.
    private boolean serviceBound = false;
    /**
     * Set just before bindService and cleared only in onStop, so onStart does not bind a second
     * time while a connection is pending or already made.
     */
    private boolean serviceBinding = false;
    /**
     * Tracks the cache-service connection; onStop clears it when it unbinds.
     */
    private boolean cacheBound;
    /**
     * These menu switches start true and no code in this class changes them; they gate the
     * context-menu entries and the share action button.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Phase of the paused-time blink: each blinker tick reads it to choose VISIBLE or INVISIBLE,
     * then flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Set in onServiceConnected and set to null in onDestroy; callers guard it with null checks
     * because the controls can be used before the connection arrives.
     */
    private AudioService audioService;
    /**
     * Set when the cache service connects; CacheStateTask needs it, and the download and delete
     * menu actions fall back to starting the service with an intent while it is null.
     */
    private AudioCacheService cacheService;
    /**
     * Dropped when the cache service disconnects.
     */
    private CacheListenerHolder cacheListener;
    /**
     * The list shown in the rows; after onServiceConnected or syncServicePlaylist it can be the
     * same instance the service plays, so changing its index or modes can then affect playback
     * too.
     */
    private Playlist playlist;
    /**
     * Each receiver field also serves as a registered flag: onStart creates and registers a
     * receiver only when its field is null, and onStop unregisters it and sets the field back to
     * null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Tied to the thread that builds the activity, the main thread, so posting to it moves the
     * track-info callbacks onto the UI thread before they touch any dialog.
     */
    private final Handler handler = new Handler();
    /**
     * Looked up again on every updateSeekBar call and cleared in onStop; the receiver and the
     * progress updater skip their seek work while it is null.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Cached title view; setting it to null marks the title as stale, so the next updateSeekBar
     * rewrites it from the service, which is what playTrack relies on.
     */
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Vertical scroll of the track-info text; it is saved across restarts and applied again when
     * dialog 2 is prepared.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what dialog 2 shows; a null or empty one hides its section, and
     * all are saved in onSaveInstanceState so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Saved to and restored from the instance state; isNewStatus compares a track uri with it, and
     * being volatile, a write on one thread is seen by reads on another.
     */
    volatile String lastErrorHtml;
    /**
     * Track whose info is being fetched; a non-null value gives progress dialog 3 work to do, and
     * it is saved as a Parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup task; cancelled by onDestroy or by cancelling dialog 3, and cleared when a
     * result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is up; set by showTrackInfo and cleared by the dialog's OK or cancel.
     * When restored as true, it makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Last text passed to setTrackTitle; it is kept even when the title view is missing, so it can
     * be saved and shown again after recreation.
     */
    private String statusText;
    /**
     * True when the track resources call for the PlaylistManager to build the list; it then turns
     * on the refresh action, saving the playlist in onStop and reloading it in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next service connection or refreshPlaylistView call starts track 0 and clears
     * it; onCreate resets it to false.
     */
    private boolean pendingRefresh;
    /**
     * Latest cache reconciliation task; a new request cancels the old one first.
     */
    private CacheStateTask cacheTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Saved so we can stop the refresh animation when the playlist has been
    // loaded or expanded.
    private MenuItem refreshMenuItem;
    /**
     * True when the spinner was requested before the menu existed; onCreateOptionsMenu then starts
     * it, and the value is saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item; set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Connection to the playback service. On connect it stores the service, brings the seek bar
     * and blink state up to date, and reconciles the service's playlist with the one loaded here.
     */
    private ServiceConnection playerServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to this app's ServiceBinder, and its stored reference is read to
            // reach the service object directly.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService) serviceBinder.serviceReference.get();
            serviceBound = true;

            // updateSeekBar needs audioService, so it must follow the assignment above.
            updateSeekBar();

            // The receiver starts the blink only on a Paused broadcast, so a service that is
            // already paused when we connect starts it here.
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.startBlinking();
                }
            }

            // Three outcomes: a service with no list or an empty one takes ours; a service playing
            // the same contents gives us its instance, so both share one object; a service playing
            // a different list is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Hand our loaded playlist to the service.
                    audioService.setPlaylist(playlist);
                    // retryCount and the resume-pending flag are reset whenever the service is
                    // given or confirms a playlist, as in playTrack and the play button.
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                } else if (playlist.isSameList(audioServicePlaylist)) {
                    // Same contents, so use the playlist being played by the service.
                    playlist = audioServicePlaylist;
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A refresh that arrived before the connection plays the first track now.
                if (pendingRefresh) {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }

            // Restore shuffle mode and repeat mode from the preferences.
            updateShuffleButton(getShuffleMode());
            updateRepeatButton(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    /**
     * Connection to the cache service; once connected it points the cache at this screen's index
     * file and starts a reconciliation.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            cacheService = (AudioCacheService)serviceBinder.serviceReference.get();
            cacheBound = true;
            // Switch to this screen's cache index, saving the one loaded before.
            cacheService.switchCache("Audio316988_cache.dat");
            // CacheStateTask returns without doing anything while cacheService is null, so it has
            // to run again once the service is set.
            updateCacheState();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Runs on each blink tick while paused. The first tick hides the elapsed time, because
     * blinkVisible starts false, the second shows it, and so on; Preparing, Stopped and Playing
     * broadcasts and onDestroy stop it.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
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
    /**
     * Polls the service once a second while it plays. Each run puts the position into the bar and
     * the time label, shows 0:00 for a position of -1, and posts itself again only while isPlaying
     * is true, so the loop ends on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Get current position from service and update progress.
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Playback still going, check again in 1 second.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for one item: the title, with whichever of artist, album and year are
     * present in parentheses and joined by commas, plus the uri when shouldShareUri is true; an
     * untitled item gives its bare uri. Example: title Song, artist A, no album, year Y gives Song
     * (A, Y). A null item, or one with no title and no uri, gives empty text, which is still
     * wrapped in the listening_to string.
     */
    private String describeTrack(AudioItem audioItem) {
        String text;
        if (audioItem != null) {
            text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = text + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasAlbum) {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (hasYear) {
                        details = details + year;
                    }
                    text = details + ")";
                }
                // The uri is added only on the titled path, because an untitled item already shows
                // its uri alone.
                if (audioItem.shouldShareUri()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            }
        } else {
            text = "";
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * First step of setting a sound once writing system settings is allowed. It remembers the
     * request, then runs setAsSound at once if storage writing is granted, or else asks for it,
     * after a rationale dialog when Android advises one; the prompt's request code is the request
     * type, so onRequestPermissionsResult knows which sound to set.
     */
    private void requestStoragePermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE")
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // showConfirmDialog attaches this listener to both OK and Cancel, so the
                        // button code decides: only OK goes on to the prompt, and it reads the
                        // pending fields as they are at click time.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio316988.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // The pending fields stay set until onRequestPermissionsResult uses and clears
                // them.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestType);
            }
        } else {
            // Already granted: act at once and clear the pending request, because no result
            // callback will follow.
            switch (requestType) {
                case SET_RINGTONE_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION_SOUND_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM_SOUND_REQUEST:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            this.pendingRequestType = -1;
            this.pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the user to open the system screen that lets this package change system settings. The
     * answer returns in onActivityResult under code 50, which continues with
     * requestStoragePermission for the remembered track.
     */
    private void requestSettingsPermission(int requestType, int trackIndex) {
        this.pendingRequestType = requestType;
        this.pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The data uri names this app's package, so the settings screen opens on
                        // this app's own entry.
                        intent.setData(Uri.parse("package:com.telbevik.jassmanaknewsongs"));
                        startActivityForResult(intent, SETTINGS_PERMISSION_REQUEST_CODE);
                        break;
                    default:
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the total-time label on first use and keeps it; if the layout has no such view, the
     * call does nothing.
     */
    private void setTotalTime(String timeString) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * Chooses the active and inactive tints and applies them to the music controls. An accent of
     * -1 means none was given: the active colour then comes from the toolbar theme's text colour,
     * or keeps its previous value when there is no toolbar theme attribute. The inactive colour is
     * derived from that text colour and the active colour, or equals the active colour when there
     * is no toolbar theme.
     */
    private void applyThemeColors(@ColorInt int accentColor) {
        // Use the specified color if valid, otherwise a default theme color.
        if (accentColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                // Use the default theme color.
                int finalColor = ThemeUtils.getThemeTextColor(this, toolbarTheme);
                this.activeColor = ThemeUtils.getActiveColor(finalColor);
            }
        } else {
            // Use the specified color.
            this.activeColor = accentColor;
        }
        this.inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getThemeAttribute(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemeTextColor(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(activeColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(activeColor);
        }
        ImageView prev = (ImageView)findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // Shuffle and repeat start in the inactive tint here; updateShuffleButton and
        // updateRepeatButton switch them to the active tint when their mode is on.
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Same lazy lookup as setTotalTime; the blinker uses the same cached view and does nothing
     * until this has found it.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * Starts a row's track: marks it current in our list, hands the list to the service and sends
     * the play action with TRACK_INDEX. Nothing is sent when there is no adapter, the row has no
     * item or the service is not yet connected, but the list's current index has already moved by
     * then.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null) {
            AudioItem audioItem = adapter.getItem(position);

            if (audioItem != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setResumePending(false);

                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.telbevik.jassmanaknewsongs.extra.TRACK_INDEX", position);
                    startService(intent);

                    // Mark track title as no longer updatable.
                    trackTitleView = null;

                    if (!serviceBound) {
                        // Not bound to service yet, so bind and pick up at onServiceConnected().
                        serviceBinding = true;
                        bindService(intent, playerServiceConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        // Already bound, so the bar is refreshed now; because trackTitleView is
                        // null, updateSeekBar also rewrites the title when the service has a
                        // current track.
                        updateSeekBar();
                    }
                }
            }
        }
    }

    /**
     * Follows the playback service's broadcasts and updates the bar, times, buttons, blink and
     * title. The service is shared with other screens, so broadcasts are acted on only while it
     * plays a list with the same contents as ours.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (isPlayingCurrentPlaylist()) {
                if ("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED".equals(action)) {
                    final String playbackState =
                            intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.STATE");

                    // A broadcast whose STATE is null or no PlaybackState name is ignored, because
                    // valueOf throws on it.
                    AudioService.PlaybackState state;
                    try {
                        state = AudioService.PlaybackState.valueOf(playbackState);
                    } catch (IllegalArgumentException | NullPointerException e) {
                        return;
                    }
                    switch (state) {
                        case Preparing:
                            // We're preparing to play a new track. Set the track title and change the play button
                            // to a pause button.
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            // Clear current time.
                            setCurrentTime("0:00");
                            break;

                        case Stopped:
                            // Playback has been stopped. Reset the progress and change the pause button
                            // back to a play button.
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            updatePlayPauseVisibility(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The no_track text is left in place; any other status, such as an
                            // error message, is cleared on stop.
                            if (statusText != null && 
                                !statusText.equals(getString(R.string.no_track))) {

                                // Clear out the "Now playing" track title.
                                setTrackTitle("");
                            }
                            break;

                        case Playing:
                            updateSeekBar();
                            updatePlayPauseVisibility(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stopBlinking();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        case Paused:
                            updatePlayPauseVisibility(false);
                            if (blinker != null) {
                                blinker.startBlinking();
                            }
                            break;

                        default:
                            break;
                    }

                    // Row status icons depend on the cache state and on which item is playing, so
                    // any state change runs the reconciliation again and redraws the rows.
                    updateCacheState();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.telbevik.jassmanaknewsongs.broadcast.POSITION_CHANGED".equals(action)) {
                    // Update the SeekBar position.
                    if (seekBar != null) {
                        // A missing extra falls back to 0; the same value drives the bar and the
                        // elapsed-time label.
                        int seekPosition = intent.getIntExtra("com.telbevik.jassmanaknewsongs.extra.SEEK_POSITION", 0);

                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.telbevik.jassmanaknewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    // The "now playing" text has been updated.
                    String nowPlayingText =
                            intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes no_track. While the service is stopped and the title
                    // shows something other than no_track, the new text is replaced by an empty
                    // string; when the title already shows no_track, the new text goes through
                    // unchanged.
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else if (audioService != null && audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
    
                            // Don't overwrite the status text while stopped.
                            nowPlayingText = "";
                        }
                    }
                    setTrackTitle(nowPlayingText);

                } else if ("com.telbevik.jassmanaknewsongs.broadcast.TRACK_CHANGED".equals(action)) {
                    // Nothing to do.
                } else if ("com.telbevik.jassmanaknewsongs.broadcast.ERROR".equals(action)) {
                    // An error has occurred. Display the error to the user.
                    final String errorMessage =
                            intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.ERROR_MESSAGE");
                    // Only a non-null message replaces the title, and it stays until the next
                    // title change.
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's success and error actions; its handler
     * reads the action and changes nothing on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.telbevik.jassmanaknewsongs.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives download, already-cached, delete and status broadcasts from the cache service;
     * whatever the action, the rows are redrawn so their cache icons match.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track downloaded to be played starts once its file is there.
            int position = playlist != null
                    ? playlist.indexOfUri(intent.getStringExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI")) : -1;
            // AUTOPLAY is set by the download-and-play context action; a uri that is not in this
            // playlist gives -1 and is not played.
            if (position != -1 && intent.getBooleanExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY", false)) {
                playTrack(position);
            }
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /** Reconciles the cache's records with the list and the player in the background. */
    private void updateCacheState() {
        // Cancelling with interruption leaves only the newest task to report: the old one stops at
        // its next isCancelled check, and AsyncTask skips its onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
        }
        cacheTask = new CacheStateTask();
        // The task reads the activity's fields directly, so the reference must be set before
        // execute.
        cacheTask.activity = this;
        cacheTask.execute();
    }

    /**
     * Final step of setting a ringtone, notification sound or alarm sound. It checks external
     * storage, the playlist, the index and the item, refuses live streams, and refuses ringtones
     * on devices without a phone; otherwise it hands the item, folder and type to
     * SetRingtoneService. Each failed check shows a long toast.
     */
    private void setAsSound(int itemIndex, int type) {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so any other storage state ends in
        // the error toast below.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String errorMessage = getString(
                            R.string.unable_to_set_live_stream, getSoundTypeName(type));
                        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                            ringtoneIntent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.AUDIO_ITEM", item);
                            ringtoneIntent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            ringtoneIntent.putExtra("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // External storage is not mounted.
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names for error messages; any other type
     * throws, and the callers in this class pass only those three.
     */
    private String getSoundTypeName(int type) {
        String name;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return name;
    }

    /**
     * Records the text first, so it is saved even when the view is not in the layout.
     */
    private void setTrackTitle(String title) {
        // Also save it in case we need to reset it in the view later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Returns audio_event, since lowercasing turns Audio into audio.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Assumes a phone when no TelephonyManager is available; only PHONE_TYPE_NONE counts as having
     * no phone service.
     */
    private boolean hasPhoneService() {
        // See if we have a phone service.
        boolean hasService = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                hasService = false;
            }
        }
        return hasService;
    }

    /**
     * Compares contents with isSameList rather than identity, so a reloaded copy of the same list
     * still counts as the one playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * True only when the cache service is connected, the uri is non-empty, and a file exists at
     * the path the service gives for that uri.
     */
    private boolean cachedFileExists(String uriString) {
        return cacheService != null && uriString != null && uriString.length() > 0
                && new File(cacheService.getFilePath(uriString)).exists();
    }

    /**
     * Finds the seek bar again. When the service plays our list, the bar is enabled with the track
     * duration as its max, the position and both times are set, the one-second poll starts if the
     * track is playing, and the drag listener is installed; otherwise the bar is disabled so it
     * cannot seek another screen's track. A position or duration of -1 shows as 0:00.
     */
    private void updateSeekBar() {
        // Find the Seekbar and set its max progress to the duration of the currently-playing audio.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // A null title view marks the title as stale, as playTrack leaves it, so the
                    // title is refreshed from the service here.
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

                    // Start the progress updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener () {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags matter: the poll's own setProgress calls also reach this
                        // callback and are filtered out by fromUser.
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            // Update progress for UI.
                            setCurrentTime(TimeFormatter.format(progress));
                        }
                    }
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // The play and pause buttons follow the service's actual state whenever the bar is
                // refreshed.
                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shows pause instead of play only when asked to and when the service plays our list; for
     * example, showing set to true while the service plays another screen's list still shows play.
     * Whichever button is not shown is set to GONE.
     */
    private void updatePlayPauseVisibility(boolean showing) {
        // Determine whether the play or pause button is active.
        boolean showPauseButton = showing && isPlayingCurrentPlaylist();

        // Set play button visible or GONE depending on whether pause button is active.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // Set pause button visible when playing current playlist.
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /** Ends the lookup: no task or item is pending any more. */
    void clearTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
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
     * Called by the lookup callbacks with their result; the work is posted to the handler so it
     * runs on the UI thread. It clears the pending lookup, removes progress dialog 3, fills the
     * track-info fields and shows dialog 2. A stream song title is added below the item title
     * after two line breaks, so item Radio with song X shows Radio, a blank line, then X.
     */
    void showTrackInfo(final AudioItem audioItem, final LoadResult loadResult) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // We have the info we need, so dismiss the progress
                    // dialog.
                    removeDialog(3);

                    // LoadResult.empty() is compared by reference, so only that exact object
                    // counts as the empty result here.
                    if (loadResult == null || loadResult == LoadResult.empty()) {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    } else {
                        // See if we have a title returned from the stream.
                        String newline = System.getProperty("line.separator");
                        if (loadResult.getSongTitle().length() > 0) {
                            trackInfoTitle = audioItem.title + newline + newline + 
                                              loadResult.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Listener counts.
                        trackInfoShoutcast = (loadResult.status != 0 ? 
                                getString(R.string.metadata_status_online) : 
                                getString(R.string.metadata_status_offline)) +
                                newline +
                                getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(loadResult.currentListeners),
                                        Integer.valueOf(loadResult.uniqueListeners)) +
                                newline +
                                getString(R.string.metadata_peak_listeners, Integer.valueOf(loadResult.peakListeners)) +
                                newline +
                                getString(R.string.metadata_max_listeners, Integer.valueOf(loadResult.maxListeners)) +
                                newline +
                                getString(R.string.metadata_bitrate, Integer.valueOf(loadResult.bitrate));
                    }
                    // This method clears artist, album and year, so dialog 2 hides those sections
                    // for info shown through it.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // Default to top of text body.
                    trackInfoScrollY = 0;
                    // Mark the track info dialog as showing.
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewStatus(audioItem.uri);
                }
            });
        }
    }

    /**
     * The same click listener serves OK and Cancel, so it has to check which button fired; the
     * cancel listener covers the back key and taps outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, positiveListener)
                .setNegativeButton(android.R.string.cancel, positiveListener).setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Applies a shuffle mode to our list and to the service's list, updates the icon, saves the
     * mode and shows an optional toast. Our list reshuffles first; the service's list reshuffles
     * only when it is a different object, so a single shared instance is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Force the playlist to generate a new shuffle list.
                playlist.reshuffle();
            }
        }
        // Update the playlist being used by the service.
        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }

        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // If we're setting to shuffle and the playlist objects are different instances,
            // tell the playlist being used by the service to generate a new shuffle list.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !audioServicePlaylist.isSameInstance(playlist) : true)) {
                audioServicePlaylist.reshuffle();
            }
        }

        // Update the shuffle icon.
        updateShuffleButton(mode);

        // Save the mode so that we can restore it next time the Activity is created.
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity",
                Context.MODE_PRIVATE);
        // These preferences hold the modes that getShuffleMode and getRepeatMode read; commit
        // writes synchronously, so the mode is stored before the next read.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the mode has been changed with a Toast if the caller provided
        // text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * SHUFFLE only changes the icon's tint and keeps whatever drawable is set; the other modes
     * reset the drawable and use the inactive tint.
     */
    private void updateShuffleButton(Playlist.ShuffleMode shuffleMode) {
        // Show the current shuffleMode by making the shuffle icon active or
        // inactive.
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffle.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode, our list's
     * field is set directly, and there is no reshuffle step.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update the repeat icon.
        updateRepeatButton(mode);

        // Save the mode so that we can restore it next time the Activity is created.
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        // Show the mode has been changed with a Toast if the caller provided text.
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon in the active tint; ALL_TRACKS uses the plain
     * repeat icon in the active tint; OFF and anything else use the plain icon in the inactive
     * tint.
     */
    private void updateRepeatButton(Playlist.RepeatMode repeatMode) {
        // Show the current repeatMode by making the repeat icon active or inactive, and switching
        // icon as appropriate.
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            switch (repeatMode) {
                case OFF:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    @ColorInt int accentColor = ThemeUtils.getColorAttribute(
                        Audio316988.this, R.attr.colorPrimary);
                    repeat.setColorFilter(accentColor);                    
                    repeat.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // Reuse a single Toast so messages replace each other.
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
     * True for a non-null value that differs from lastErrorHtml; for example, when lastErrorHtml
     * is null, every non-null uri counts as new.
     */
    private boolean isNewStatus(String newStatus) {
        return newStatus != null && !newStatus.equals(lastErrorHtml);
    }

    /**
     * Reads the saved shuffle mode, or SEQUENTIAL when none is saved; valueOf throws if the stored
     * name matches no constant. The playlist, service and SEQUENTIAL fallbacks run only when no
     * preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String playlistModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistModeName);
        }
        // If we still haven't retrieved a shuffle mode, see what the Playlist or service say it
        // is and set that mode.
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
     * Same as getShuffleMode but for the repeat mode, with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences("com.telbevik.jassmanaknewsongs.AudioActivity",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeName);
        }
        // If we still haven't retrieved a repeat mode, see what the Playlist or service say it
        // is and set that mode.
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
     * Asks the PlaylistManager service to load the saved playlist file, passing maxAgeMillis as
     * the allowed age. The answer reaches PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which makes the receiver expand a fresh list.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // Start the PlaylistManager to get the saved playlist.
        Intent intent = new Intent("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.LOAD",
                null, this, Audio316988_PlaylistManager.class);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio316988_playlist.json");
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Asks the PlaylistManager to build the playlist from the track array resources. An empty list
     * carrying the name, creation mode, current shuffle and repeat modes and this activity's class
     * is published with setCurrentPlaylist before the service starts; the four array ids go in the
     * intent, and the list is saved after expanding. The refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio316988_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.name = "Audio316988/playlist_798125_702461_316988";
        expander.creationMode = Playlist.CreationMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        Audio316988_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio316988_track_files);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio316988_track_titles);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio316988_track_descriptions);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio316988_track_types);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio316988_playlist.json");
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Publishes our list as the manager's current playlist and asks the manager to write it to the
     * same file that loadPlaylist reads.
     */
    private void savePlaylist() {
        // Start the PlaylistManager to save the playlist.
        Intent intent = new Intent("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.action.SAVE",
                null, this, Audio316988_PlaylistManager.class);
        intent.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", "Audio316988_playlist.json");
        Audio316988_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Saves into this activity's own preferences, which are separate from the mode preferences:
     * the first fully visible row, or 0 when none is fully visible, plus the playlist's playback
     * state and current index when a playlist exists. Does nothing before onCreate has set the
     * layout manager.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                // There were no fully visible items.
                position = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    // Save the list position
                    editor.putInt("listIndex", position);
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
     * Shows the playlist: the first call creates the adapter with this activity as its click and
     * menu listener, and later calls only swap its list; it then scrolls to the row saved by
     * savePlaybackState. A pending refresh starts track 0 only when the service is stopped, or
     * paused on a different list, and is cleared either way once both the list and the service
     * exist.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            PlaylistAdapter adapter;
            if (recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio316988);
                recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter)recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int position = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(position);
                }
            }
            if (pendingRefresh && playlist != null && audioService != null) {
                boolean samePlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
                pendingRefresh = false;
            }
        }
    }

    /**
     * Below API 23 there is no runtime check for this permission, so the method returns true
     * there.
     */
    private boolean canWriteSettings() {
        boolean ok = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ok = Settings.System.canWrite(this);
        }
        return ok;
    }

    /**
     * Replaces the refresh item with the progress layout when the menu exists; otherwise it only
     * sets refreshAnimating, so onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            // Start the progress animation.
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshAnimating = false;
        } else {
            // Delay starting the progress animation of the action bar
            // item until after the menu is created.
            refreshAnimating = true;
        }
    }

    /**
     * Restores the plain refresh item and clears any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshAnimating = false;
    }

    // Keeps the service's playlist in step with a newly loaded playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers set the playlist field to the new list before calling, so isEqualTo below
        // compares the service's list with the new one. If the service's list is not equal and has
        // different contents, the method returns without touching the service. If it has the same
        // contents in another object, the new list takes the index of the item the service is
        // playing. Whenever the service had a list, its playback state is copied before the new
        // list is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = audioServicePlaylist.getCurrentIndex();
                    // The service's own index is used only when it points at the item being
                    // played. Otherwise, for example at index -1, the playing item is searched for
                    // in the new list, first as an item and then by uri, and the index becomes -1
                    // if the service plays nothing.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        // Look for the item the service is playing in the new playlist.
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOfItem(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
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

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Builds the screen: inflates the music controls, wires the buttons, sets up the list and
     * restores saved dialog and status state. It then gets the playlist either through the
     * PlaylistManager or straight from resources, and finally sets the volume stream, the ad, the
     * rotation and the default colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio316988_activity_title);

        // Inflate the music controls.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            // With NO_ID, the inflated root keeps the id from its own layout instead of taking one
            // from the stub.
            musicControls.setInflatedId(View.NO_ID);
            if (musicControls.inflate() == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // All six transport and mode buttons report to onClick, which switches on the view id.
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
        ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton shuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        ImageButton repeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // Set the size of the RecyclerView. One possible performance
        // optimization.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (titleId == -1) {
            titleId = AppUtils.getTitleId(this);
        }

        // Keep track of whether we have a pending track info request.
        boolean simulatePendingTrackInfo = false;
        // Retrieve any saved configuration settings.
        if (savedInstanceState != null) {
            // The keys match those written in onSaveInstanceState; a missing key gives false, null
            // or 0.
            showingTrackInfo =
                savedInstanceState.getBoolean("ShowingTrackInfo");
            lastErrorHtml =
                savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup interrupted by recreation needs the list soon, so it shortens the playlist
            // wait below.
            if (pendingTrackInfoItem != null) {
                simulatePendingTrackInfo = true;
            }
            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText =
                savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the saved status back in the title right away instead of waiting for a
                // broadcast.
                setTrackTitle(statusText);
            }
            refreshAnimating =
                savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        pendingRefresh = false;
        // See if the list is already being loaded.
        if (!Audio316988_PlaylistManager.isLoading(this)) {
            // When no load is in progress, an expandable list is requested from the
            // PlaylistManager with a maximum age of 86,400,000 ms, one day, or 0 when a track-info
            // dialog needs it at once; a plain list is built synchronously from the four array
            // resources and shown immediately.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio316988_track_types,
                    R.array.Audio316988_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Start the PlaylistManager to try to get the saved playlist.
                long maxAgeMillis = 86400000L;
                if (showingTrackInfo || simulatePendingTrackInfo) {
                    // Don't wait because we need this pretty much immediately.
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.name = "Audio316988/playlist_798125_702461_316988";
                expander = expander.loadTracks(this,
                        R.array.Audio316988_track_files, R.array.Audio316988_track_titles,
                        R.array.Audio316988_track_descriptions, R.array.Audio316988_track_types);
                expander.creationMode = Playlist.CreationMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist is being loaded, so wait for that to complete.
            if (savedInstanceState == null) {
                // On a fresh start the flags are computed here; after recreation they were
                // restored from the bundle.
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio316988_track_types,
                    R.array.Audio316988_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An EXPAND already in progress ends with a broadcast that stops this spinner.
            if (Audio316988_PlaylistManager.isExpanding(this)) {
                // The playlist is already expanding, so start the spinner.
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdCallbackDispatcher.showContentAd(
            this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme defaults apply until onToolbarSwatchReady supplies the real colours.
        applyThemeColors(-1);
    }

    /**
     * Stops work that would outlive the activity: the track-info lookup is cancelled, and the
     * service and the pending item are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        // The blink runs on the main thread's handler, which outlives this activity.
        blinker.stopBlinking();
    }

    /**
     * On return from the write-settings screen, the permission is checked again instead of relying
     * on resultCode; if it is granted, the remembered request moves on to the storage step,
     * otherwise it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Codes 1 to 3 come from requestStoragePermission and set the remembered track's sound only
     * when the first result is a grant; other codes go to the superclass. The pending request is
     * cleared whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case SET_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case SET_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case SET_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * When the user comes back to an expandable screen, the ads refresh and the list is refreshed
     * according to the manager's status: EXPANDED rebuilds it, SAVED reloads it with the one-day
     * limit, and any other status leaves it as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdCallbackDispatcher.refreshAds();
            PlaylistStatus status = Audio316988_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves everything that onCreate restores. The scroll position is read from the live dialog
     * only while it is showing; otherwise no scroll value is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastErrorHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Connects for the time the screen is visible: binds the playback service once, registers each
     * receiver that is not already registered, binds the cache service together with its receiver,
     * and refreshes the seek bar.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService if it hasn't been bound yet and isn't in
        // the middle of binding.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playerServiceIntent = new Intent("com.telbevik.jassmanaknewsongs.audio.action.START",
                null, this, AudioService.class);
            playerServiceIntent.putExtra("com.telbevik.jassmanaknewsongs.extra.PLAYER_TYPE", 0);
            bindService(playerServiceIntent,
                playerServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Register a receiver for reporting changes to the AudioService state and
        // reporting changes in position.
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.broadcast.ERROR");
            // Each filter adds the default category alongside its actions.
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        // Register a receiver for reporting success and errors for setting
        // the ringtone, notification sound, and alarm sound.
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.telbevik.jassmanaknewsongs.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        // Register a receiver for picking up changes from the PlaylistManager.
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter(
                "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction(
                "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction(
                "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction(
                "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction(
                "com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // A null cache receiver also means the cache service is unbound, so registering and
        // binding happen together here and are undone together in onStop.
        if (cacheReceiver == null) {
            IntentFilter broadcastFilter =
                    new IntentFilter("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DOWNLOADED");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("com.telbevik.jassmanaknewsongs.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            registerReceiver(cacheReceiver, broadcastFilter);
            bindService(new Intent("com.telbevik.jassmanaknewsongs.AudioCache.action.START", null, this,
                    AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        updateSeekBar();
    }

    /**
     * Saves the list scroll and the playback state each time the screen loses focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        // Reset this in onRetainNonConfigurationInstance.
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Releases what onStart acquired: saves an expandable list unless a save is already running,
     * cancels the cache task, unbinds both services, unregisters all four receivers, forgets the
     * seek bar and title view, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio316988_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // Cancel any pending cache state task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is needed even while the connection is still pending, because bindService has
        // already been called.
        if (serviceBound || serviceBinding) {
            unbindService(playerServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheReceiver != null) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        // Remove broadcast receivers.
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
        // Release cached views.
        trackTitleView = null;
        seekBar = null;
        // Make sure we stop any animation in progress.
        stopRefreshAnimation();
    }

    /**
     * Colours can arrive after onCreate. A toolbar colour of -1 leaves the controls' background
     * unchanged, while the accent is always passed on, where -1 means the theme colour is used.
     */
    @Override
    protected void onToolbarSwatchReady(@ColorInt int toolbarColor,
            @ColorInt int accentColor) {
        // Apply toolbar color if ready.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            // Give the music controls the same color as the toolbar.
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(accentColor);
    }

    /**
     * Marks a restart caused by a configuration change; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Inflates the options. The share item becomes an always-shown action with its icon; the
     * refresh item is kept and remembered only when needRefreshAction is set, and a spinner
     * requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Hide the share action if so configured.
        if (showShareAction) {
            MenuItem shareAction = menu.findItem(R.id.share);
            if (shareAction != null) {
                shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareAction != null) {
                    shareAction.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareAction.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Save a reference to the refresh action if it's needed.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Each time the menu opens, the submenus tick the modes read from preferences, so changes made
     * with the buttons show up here.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Set the menu item for the shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check the current sub-setting.
                int menuId;
                if (getShuffleMode() ==
                        Playlist.ShuffleMode.SEQUENTIAL) {
                    menuId = R.id.shuffle_mode_off;
                } else {
                    menuId = R.id.shuffle_mode_on;
                }
                MenuItem settingItem = subMenu.findItem(menuId);
                if (settingItem != null) {
                    settingItem.setChecked(true);
                }
            }
        }
        // Set the checked menu item for the repeat mode.
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                // Check the current sub-setting.
                int menuId;
                switch (getRepeatMode()) {
                    case OFF:
                        menuId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem settingItem = subMenu.findItem(menuId);
                if (settingItem != null) {
                    settingItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Repeat entries need a playlist; shuffle entries apply even without one and leave
     * selectionHandled false, so the superclass also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean selectionHandled = false;
        // Handle item selection.
        switch (item.getItemId()) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    selectionHandled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    selectionHandled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    selectionHandled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // The share text prefers what the service is playing, even from another screen's list:
            // its now-playing text in listening_to, plus the uri when it may be shared. With no
            // current service track it describes our list's current item, and if the text is still
            // empty it names the app title.
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String shareTitle = audioService.getNowPlayingText();
                    if (shareTitle != null && shareTitle.length() > 0 &&
                        !shareTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, shareTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShareUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                    shareText = describeTrack(playlist.getCurrentItem());
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                        AppUtils.getTitle(this, titleId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                startActivity(shareIntent);
                selectionHandled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                    null, this, audioService.getClass());
                    startService(intent);
                }
                selectionHandled = true;
                break;
            // Saving first records the scroll position, which refreshPlaylistView restores when
            // the expanded list arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                selectionHandled = true;
                break;
            case R.id.goto_current_track:
                // An index of -1 means there is no current track.
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track,
                            Toast.LENGTH_LONG).show();
                }
                selectionHandled = true;
                break;
        }
        if (!selectionHandled) {
            // Pass event to the superclass.
            selectionHandled = super.onOptionsItemSelected(item);
        }
        return selectionHandled;
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops a running lookup. The content is filled in
     * onPrepareDialog, because created dialogs are reused.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok,
                    new Dialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    });
                builder.setOnCancelListener(
                    new Dialog.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Without a running task, cancelling leaves the state unchanged.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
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
     * For dialog 2, copies the trackInfo fields into the view and shows each of the artist, album,
     * year, stream and description sections only when its text is non-empty; an empty title falls
     * back to track_has_no_title. For dialog 3, starts the lookup for pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (text != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text.setText(trackInfoTitle);
                    } else {
                        text.setText(getString(R.string.track_has_no_title));
                    }
                }
                // Maybe fill in the ID3 fields.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Maybe fill in the Shoutcast/Icecast-specific stuff.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
                // Maybe fill in the Description fields.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Scroll back to the previous scroll position.
                        final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the new text has been laid out and
                            // has a height to scroll through.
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
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Start a task to get the track info.
            final AudioItem trackItem = pendingTrackInfoItem;
            if (trackItem != null) {
                // Live streams get a stream-metadata request unless isNewStatus says the uri is
                // not new, in which case the empty result is shown at once.
                if (trackItem.type.isLiveStream()) {
                    // If it's the same as before, use the cached answer.
                    if (isNewStatus(trackItem.uri)) {
                        pendingTrackInfoItem = trackItem;
                        StreamMetadataTask task =
                            new StreamMetadataTask(new Audio316988LoadListener(this, trackItem), new Audio316988TrackInfoFailedTask(this));
                        trackInfoTask = task;
                        // The result arrives through Audio316988LoadListener, and showTrackInfo then
                        // clears trackInfoTask and pendingTrackInfoItem.
                        task.execute(new String[] { trackItem.uri });
                    } else {
                        showTrackInfo(trackItem, LoadResult.empty());
                    }
                } else {
                    // Files use a metadata task: assets are opened through the AssetManager, and
                    // other uris are fetched by url; both report through
                    // Audio316988MetadataCallback or the failure task.
                    pendingTrackInfoItem = trackItem;
                    if (trackItem.isAsset()) {
                        AssetFileTask task = new AssetFileTask(new Audio316988MetadataCallback(this, trackItem), new Audio316988TrackInfoFailedTask(this));
                        trackInfoTask = task;
                        try {
                            String fileName = trackItem.uri;
                            // A dialog restored after a rotation comes before the playlist
                            // broadcast, so the manager's playlist stands in until then.
                            Playlist folderPlaylist = playlist != null ? playlist : Audio316988_PlaylistManager.getCurrentPlaylist();
                            String assetPath = folderPlaylist != null ? folderPlaylist.folder : null;
                            // The asset path joins the playlist folder and the file name: folder
                            // "audio" with uri "a.mp3" gives "audio/a.mp3". A null or empty folder
                            // uses the uri alone.
                            String path = assetPath != null && !"".equals(assetPath)
                                    ? assetPath + "/" + fileName : fileName;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // When the asset cannot be opened, the lookup is dropped and
                            // Audio316988EmptyTrackInfoTask is posted for this item instead.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio316988EmptyTrackInfoTask(this, trackItem));
                            }
                        }
                    } else {
                        UrlMetadataTask task = new UrlMetadataTask(new Audio316988MetadataCallback(this, trackItem), new Audio316988TrackInfoFailedTask(this));
                        trackInfoTask = task;
                        task.execute(new String[] { trackItem.uri });
                    }
                }
            } else {
                if (handler != null) {
                    // With no item to look up, the progress dialog is removed on a later pass of
                    // the handler instead of during its own preparation.
                    handler.post(() -> removeDialog(3));
                }
            }
        }
    }

    /**
     * Transport and mode buttons. Play hands our list to the service and plays its current index,
     * or 0 when there is no list. Prev and next go to the service only while it plays our list;
     * otherwise they just move our list's current index and redraw the rows.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        Intent intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        intent.putExtra("com.telbevik.jassmanaknewsongs.extra.TRACK_INDEX",
                                playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.telbevik.jassmanaknewsongs.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        Intent intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // Cycles through OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast at
                    // each step.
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
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position >= 0) {
            // Play track.
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action, which
     * onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
     * share, with cache entries added by CacheMenu. Nothing is added for an invalid position, and
     * the ringtone entry also requires phone service.
     */
    @Override
    public final void populateContextMenu(ContextMenu menu, int position) {
        AudioItem audioItem = null;
        if (playlist != null && playlist.isValidIndex(position)) {
            audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (showRingtoneMenu && hasPhoneService()) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
            CacheMenu.addEntries(menu, position, playlist, audioService, cacheService);
        }
    }

    /**
     * Item ids carry the row position and group ids the action. The sound actions go through the
     * settings-permission screen when needed, then the storage permission, then setAsSound.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selectionHandled = false;
        // Get the item's position at the time the context menu was created.
        int position = item.getItemId();
        if (position != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (showRingtoneMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_RINGTONE_REQUEST, position);
                        } else {
                            requestSettingsPermission(SET_RINGTONE_REQUEST, position);
                        }
                    }
                    selectionHandled = true;
                    break;
                case 2:
                    if (showNotificationMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_NOTIFICATION_SOUND_REQUEST, position);
                        } else {
                            requestSettingsPermission(SET_NOTIFICATION_SOUND_REQUEST, position);
                        }
                    }
                    selectionHandled = true;
                    break;
                case 3:
                    if (showAlarmMenu) {
                        if (canWriteSettings()) {
                            requestStoragePermission(SET_ALARM_SOUND_REQUEST, position);
                        } else {
                            requestSettingsPermission(SET_ALARM_SOUND_REQUEST, position);
                        }
                    }
                    selectionHandled = true;
                    break;
                // Shares the chosen row's description, not the track that is playing.
                case 4:
                    if (showShareMenu) {
                        Intent startIntent = null;
                        if (playlist != null) {
                            AudioItem currentTrack = playlist.getItem(position);
                            if (currentTrack != null) {
                                String shareText = describeTrack(currentTrack);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                        AppUtils.getTitle(this, titleId));
                                }

                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                                startIntent = shareIntent;
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (startIntent != null) {
                            startActivity(startIntent);
                        }
                    }
                    selectionHandled = true;
                    break;
                // Remembers the item and opens progress dialog 3, whose onPrepareDialog starts the
                // lookup.
                case 6:
                    if (playlist != null) {
                        AudioItem selectedAudioItem = playlist.getItem(position);
                        if (selectedAudioItem != null) {
                            pendingTrackInfoItem = selectedAudioItem;
                            showDialog(3);
                        }
                    }
                    selectionHandled = true;
                    break;
                // Downloads the row and plays it when done, either through the bound cache service
                // or by starting the service with a DOWNLOAD intent whose AUTOPLAY extra
                // AudioCacheServiceReceiver checks.
                case 11:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            // Ignore if item is a live stream or can't be cached.
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri, false, true);
                                    } else {
                                        // Start up the CacheService with an
                                        // intent.
                                        Intent intent = new Intent(
                                            "com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI",
                                            cacheItem.uri);
                                        intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY",
                                            true);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                }
                            }
                        }
                    }
                    selectionHandled = true;
                    break;
                // Same as the download-and-play case but without playing afterwards; the third
                // download argument matches the AUTOPLAY extra.
                case 12:
                    if (playlist != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            // Ignore if item is a live stream or can't be cached.
                            if (cacheItem.isCacheable()) {
                                if (!cacheItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.download(cacheItem.uri, false, false);
                                    } else {
                                        // Start up the CacheService with an
                                        // intent.
                                        Intent intent = new Intent(
                                            "com.telbevik.jassmanaknewsongs.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                        intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI",
                                            cacheItem.uri);
                                        intent.putExtra("com.telbevik.jassmanaknewsongs.extra.AUTOPLAY",
                                            false);
                                        startService(intent);
                                    }
                                }
                            }
                        }
                    }
                    selectionHandled = true;
                    break;
                // Cancelling needs the bound cache service; without it this action does nothing.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem cacheItem = playlist.getItem(position);
                        if (cacheItem != null) {
                            cacheService.cancelDownload(cacheItem.uri);
                        }
                    }
                    selectionHandled = true;
                    break;
                // Deletes the cached file, either through the bound service or with a DELETE
                // intent.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(position);
                        if (deleteItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(deleteItem.uri);
                            } else {
                                // Start up the CacheService with an intent.
                                Intent intent = new Intent(
                                    "com.telbevik.jassmanaknewsongs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.telbevik.jassmanaknewsongs.extra.FROM_URI",
                                    deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    selectionHandled = true;
                    break;
                // Groups 14 and 15 both play the row.
                case 14:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    selectionHandled = true;
                    break;
                case 15:
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    selectionHandled = true;
                    break;
                // Pause and stop apply only when the row is the current track of the list the
                // service is playing; otherwise nothing is sent.
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);

                            Intent intent = new Intent(audioService.getPauseAction(),
                                    null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    selectionHandled = true;
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            // Stop the AudioService.
                            Intent intent = new Intent(
                                    audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    selectionHandled = true;
                    break;
                // Rewinds: the current track seeks to 0, and the cached progress for the row's uri
                // is reset to 0 whenever the cache service is bound; the rows are redrawn only if
                // something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean listChanged = false;
                        boolean isCurrentTrack =
                            playlist.isSameList(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(position);
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setResumePending(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(
                                    playlist.getItemUri(position), 0);
                            }
                            listChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(
                                playlist.getItemUri(position), 0);
                            listChanged = true;
                        }
                        if (listChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    selectionHandled = true;
                    break;
                default:
                    selectionHandled = super.onContextItemSelected(item);
                    break;
            }
        } else {
            // Pass item selection to superclass.
            selectionHandled = super.onContextItemSelected(item);
        }
        return selectionHandled;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio316988_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        // Tells the parent class if this activity handles its own window
        // color.
        return false;
    }

    /**
     * Parent screen classes come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with the playlist and the service off the main thread and returns
     * whether any record changed. It reads the activity's fields from the background thread and
     * writes through the cache service, while onPostExecute redraws the rows on the main thread.
     * Both loops end early once the task is cancelled.
     */
    final class CacheStateTask extends AsyncTask {
        Audio316988 activity;

        @SuppressWarnings({"rawtypes", "unchecked"})
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateList;
            // Without a playlist or a bound cache service there is nothing to reconcile.
            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasNetwork = NetworkUtils.isAvailable();
                boolean cacheOnWifi = NetworkUtils.isWifiDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist =
                        activity.playlist.isSameList(
                            activity.audioService.getPlaylist());
                    // When the service plays another list, the playing check compares against an
                    // empty item, so no row counts as playing.
                    AudioItem playingAudioItem =
                        isCurrentPlaylist ? activity.audioService.getCurrentItem()
                        : AudioItem.empty();
                    int size = activity.playlist.size();
                    updateList = false;
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uriString = item.uri;
                            // See if this is the currently playing item.
                            boolean isPlayingAudioItem =
                                item.isSameAs(playingAudioItem);
                            if (activity.cacheService.hasItem(uriString)) {
                                // A downloaded record is kept only when the network is available
                                // and the file exists; for example, with no network, every
                                // downloaded record in the list is marked as not downloaded.
                                CacheItem cacheItem = activity.cacheService.getItem(uriString);
                                // Mark as not downloaded if the cached file can't be confirmed.
                                if (cacheItem.downloaded
                                        && !(hasNetwork && activity.cachedFileExists(uriString))) {
                                    activity.cacheService.setDownloaded(uriString, false);
                                    updateList = true;
                                }
                                CacheItem.CacheState status = cacheItem.status;
                                // With Wi-Fi downloading enabled, queued cacheable files start
                                // downloading here; otherwise a record still marked PLAYING or
                                // STREAMING for a track that is not the playing one is set to
                                // STOPPED.
                                if (cacheOnWifi && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING ||
                                    status == CacheItem.CacheState.STREAMING) &&
                                (!isCurrentPlaylist || !isPlayingAudioItem)) {
                                    // This item is no longer being played.
                                    activity.cacheService.setStatus(
                                        uriString,
                                        CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }
                            // Update the status of the track the service is playing.
                            if (isCurrentPlaylist && isPlayingAudioItem) {
                                // The playing track's record follows the service: STREAMING or
                                // PLAYING while it plays, PAUSED while it is paused; a stopped
                                // service leaves the record unchanged.
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.STREAMING);
                                        updateList = true;
                                    } else {
                                        activity.cacheService.setStatus(uriString,
                                                CacheItem.CacheState.PLAYING);
                                        updateList = true;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(uriString,
                                            CacheItem.CacheState.PAUSED);
                                    updateList = true;
                                }
                            }
                        }
                    }
                } else {
                    // The service is not active.
                    int size = activity.playlist.size();
                    updateList = false;
                    for (int position = 0; position < size && !isCancelled(); position++) {
                        AudioItem item = activity.playlist.getItem(position);
                        if (item != null) {
                            String uriString = item.uri;
                            // Only the downloaded check applies here, because the play states need
                            // the service.
                            if (activity.cacheService.hasItem(uriString)
                                    && activity.cacheService.getItem(uriString).downloaded
                                    && !(hasNetwork && activity.cachedFileExists(uriString))) {
                                activity.cacheService.setDownloaded(uriString, false);
                                updateList = true;
                            }
                        }
                    }
                }
            } else {
                updateList = false;
            }
            return Boolean.valueOf(updateList);
        }

        /**
         * Skipped when cancelled, and nothing is redrawn unless a record changed.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            if (!isCancelled() && updateList.booleanValue() && activity.recyclerView != null) {
                // Update the list if it was modified.
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }

        @Override
        protected void onCancelled() {}
    }

    /**
     * Handles the PlaylistManager's answers. LOADED and EXPANDED replace our list with the
     * manager's current playlist, apply the saved modes, sync the service and redraw; LOADED also
     * saves the list again and refreshes the seek bar and blink, while EXPANDED stops the spinner.
     * NOT_LOADED falls back to expanding, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Only update the service if it is using the same playlist or none.
                boolean needsUpdate = true;
                // Decided before the list is replaced: the service is updated only if it exists
                // and holds either no list or one with the same contents as our old list.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    needsUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio316988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The saved modes override whatever the loaded file contained.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Update the shuffle and repeat states in the view.
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    // The loaded list is written back through the manager.
                    savePlaylist();

                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the SeekBar.
                    updateSeekBar();

                    // A service that is already paused on this list starts the blink, as on
                    // connect.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.startBlinking();
                        }
                    }
                }
            } else if ("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist wasn't loaded, so build a new one.
                expandPlaylist();
            } else if ("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Only update the service if it is using the same playlist or none.
                boolean needsUpdate = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist)) {
                    needsUpdate = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Audio316988_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // Update the shuffle and repeat states in the view.
                    updateShuffleButton(getShuffleMode());
                    updateRepeatButton(getRepeatMode());
                    if (needsUpdate) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Stopped whether or not a playlist arrived.
                stopRefreshAnimation();
            } else if ("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do after the playlist has been saved.
            } else if ("com.telbevik.jassmanaknewsongs.Audio316988.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusString =
                        intent.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws if the status names no PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

}
