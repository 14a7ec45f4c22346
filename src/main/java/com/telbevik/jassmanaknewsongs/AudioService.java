/*
 * Plays a playlist's tracks through one MediaPlayer per track. play picks the source: an asset
 * under the playlist folder, an existing cached file, or else the URI itself, which counts as
 * streaming. After prepareAsync, onPrepared takes audio focus and starts playback. onCompletion
 * advances through the playlist, and onError retries the same track a limited number of times
 * before failing. Every state change goes through setState, which copies the state into the
 * playlist and broadcasts it. Started intents drive play, pause, stop, previous and next, and
 * bound screens query the state through ServiceBinder.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer: assets from the playlist folder, downloaded
 * files from the cache, and everything else from its URL. Screens bind to it for its state and
 * start it with the play, pause, stop, previous and next actions; it broadcasts every change.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, AudioManager.OnAudioFocusChangeListener {
    /**
     * Preparing lasts from prepareAsync until onPrepared starts the player.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.telbevik.jassmanaknewsongs.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.telbevik.jassmanaknewsongs.audio.action.PAUSE";
    static final String ACTION_STOP = "com.telbevik.jassmanaknewsongs.audio.action.STOP";
    static final String ACTION_PREVIOUS = "com.telbevik.jassmanaknewsongs.audio.action.PREVIOUS";
    static final String ACTION_NEXT = "com.telbevik.jassmanaknewsongs.audio.action.NEXT";
    private static final String PREFIX = "com.telbevik.jassmanaknewsongs.";
    /**
     * A track is restarted after at most 3 errors. The fourth consecutive error calls fail.
     */
    private static final int MAX_RETRIES = 3;

    /** Failed starts of the current track, retried up to MAX_RETRIES; reset with each new playlist. */
    public int retryCount;
    /**
     * This is set when a transient focus loss pauses playback. A focus gain then resumes only if
     * it is still true.
     */
    private boolean resumePending;
    private Playlist playlist;
    private MediaPlayer player;
    private AudioItem currentItem;
    /**
     * True only when the data source was the item's URI, not an asset or a cached file.
     */
    private boolean streaming;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // A missing index arrives as -1, which play treats as resuming or replaying the
            // current track.
            play(intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action)) {
            // If the playlist has no previous track to move to, playback stops.
            if (playlist != null && playlist.previous()) play(playlist.getCurrentIndex()); else stop();
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) play(playlist.getCurrentIndex()); else stop();
        }
        // The system does not recreate the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** Whether the current track comes over the network rather than from a file here. */
    public boolean isStreaming() {
        // This stays false until play has chosen a source for some track.
        return currentItem != null && streaming;
    }

    public boolean hasCurrentTrack() {
        // This is false while Preparing, so position and duration report -1 until playback starts.
        return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused);
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /** Playback position in milliseconds, or -1 without a started track. */
    public int getCurrentPosition() {
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    /** Track length in milliseconds, or -1 when unknown (no track, or a live stream). */
    public int getDuration() {
        int duration = hasCurrentTrack() ? player.getDuration() : -1;
        // MediaPlayer reports values of 0 or less when the length is unknown. All of them become
        // -1.
        return duration > 0 ? duration : -1;
    }

    public void seekTo(int millis) {
        if (hasCurrentTrack()) {
            player.seekTo(millis);
            Intent intent = new Intent(PREFIX + "broadcast.POSITION_CHANGED");
            // The broadcast carries the requested position, not one confirmed by the player.
            intent.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            sendBroadcast(intent);
        }
    }

    /** Whether playback resumes by itself once audio focus comes back. */
    public void setResumePending(boolean resumePending) {
        this.resumePending = resumePending;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) playlist.repeatMode = mode;
    }

    /** Plays the track at index, or resumes the paused track when index is -1 or the current one. */
    void play(int index) {
        if (playlist == null) return;
        // Paused is only set from Playing, so the existing player is still prepared and can simply
        // be restarted.
        if (state == PlaybackState.Paused && (index == -1 || index == playlist.getCurrentIndex())) {
            player.start();
            setState(PlaybackState.Playing);
            return;
        }
        // Example: with no current track the index is -1, and max(-1, 0) starts the first item.
        if (index == -1) index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        // When the playlist gives no item, nothing changes and any current player keeps running.
        if (item == null) return;
        playlist.setCurrentIndex(index);
        // The old player is released before its replacement is created, so only one player exists
        // at a time.
        releasePlayer();
        currentItem = item;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        // The listeners are attached before prepareAsync, so this service receives prepared,
        // completion and error events.
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        streaming = false;
        try {
            // The cached name is computed as AudioCacheMap does it, so a downloaded copy is found
            // by the same hash.
            String cachedPath = item.isCacheable() ? AudioCacheMap.EMPTY.makeFilePath(item.uri) : null;
            if (item.isAsset()) {
                String folder = playlist.folder;
                // Example: folder "songs" and uri "a.mp3" open "songs/a.mp3". A null or empty
                // folder opens the uri alone.
                AssetFileDescriptor fd = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                // The offset and length select the asset's bytes within the descriptor.
                // MediaPlayer allows closing the descriptor once setDataSource returns.
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                fd.close();
            } else if (cachedPath != null && new File(cachedPath).exists()) {
                player.setDataSource(cachedPath);
            } else {
                // A URL track without a cached copy, or any stream, is played straight from its
                // URI.
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException e) {
            // fail stops playback and broadcasts the exception's message, or the URI if there is
            // none.
            fail(e.getMessage() != null ? e.getMessage() : item.uri);
            return;
        }
        setNowPlayingText(item.title);
        // Listeners learn of the new track and title before the Preparing state arrives.
        sendBroadcast(new Intent(PREFIX + "broadcast.TRACK_CHANGED"));
        setState(PlaybackState.Preparing);
        player.prepareAsync();
    }

    void pause() {
        // A pause sent while Preparing or Stopped is ignored.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested on each prepare. Playback starts whatever the request returns.
        audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        mediaPlayer.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Only a finished track clears the retry count, so errors on consecutive tracks add up
        // toward MAX_RETRIES.
        retryCount = 0;
        // When the playlist reports no next track, the player is released and the state becomes
        // Stopped.
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Example: three errors in a row raise retryCount to 1, 2 and 3, and each one replays the
        // track. A fourth error ends in fail.
        if (retryCount < MAX_RETRIES && playlist != null && playlist.getCurrentIndex() != -1) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            fail("Playback error " + what);
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // A transient loss during Preparing or Paused is not acted on. A ducking loss matches no
        // branch.
        if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == PlaybackState.Playing) {
            pause();
            resumePending = true;
        } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && resumePending) {
            resumePending = false;
            // play(-1) takes the paused branch and restarts the same player.
            play(-1);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // A permanent loss pauses without scheduling a resume.
            resumePending = false;
            pause();
        }
    }

    private void fail(String message) {
        // stop runs first, so the Stopped state broadcast goes out before the ERROR broadcast.
        stop();
        Intent intent = new Intent(PREFIX + "broadcast.ERROR");
        intent.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        sendBroadcast(intent);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        // Copying the state into the playlist lets holders of the playlist read it without the
        // service.
        if (playlist != null) playlist.playbackState = newState;
        Intent intent = new Intent(PREFIX + "broadcast.STATE_CHANGED");
        intent.putExtra(PREFIX + "extra.STATE", newState.name());
        intent.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        // stop does not clear currentItem, so a Stopped broadcast still names the last track.
        intent.putExtra(PREFIX + "extra.CURRENT_ITEM", currentItem);
        sendBroadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // A null title is stored and broadcast as an empty string.
        nowPlayingText = text != null ? text : "";
        Intent intent = new Intent(PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", nowPlayingText);
        sendBroadcast(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            // Clearing the field makes hasCurrentTrack false and keeps a second release from
            // running.
            player = null;
        }
    }
}
