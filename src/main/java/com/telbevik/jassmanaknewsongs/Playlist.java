/*
 * Holds an ordered track list with a current index (-1 for none) and walks it with next and
 * previous, in list order or through a random permutation drawn by reshuffle. PlaylistExpander
 * gathers AudioItems from resource arrays and M3U files, and build copies them into a new Playlist
 * with its metadata. PlaylistLoader saves metadata and tracks as JSON in an app-private file; read
 * must run before createPlaylist rebuilds a Playlist from it.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen with a current index, walked in list or shuffled order by the shuffle
 * and repeat modes. A screen builds it with PlaylistExpander; PlaylistLoader keeps it in a file.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum CreationMode { AUTOMATIC, MANUAL }

    /** MANUAL: the user asked for the next track. TRACK_ENDED: the player finished one. */
    public enum AdvanceReason { MANUAL, TRACK_ENDED }

    public String id;
    public String name;
    /** The asset folder of the playlist's asset tracks. */
    public String folder;
    public String source;
    public String genre;
    public String category;
    public String comment;
    /**
     * The creation, shuffle and repeat modes and playbackState are not written by PlaylistLoader,
     * so a loaded playlist starts from these defaults.
     */
    public CreationMode creationMode = CreationMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    public String activityClassName;
    /**
     * Kept as passed in; build hands over its own copy of the expander's tracks.
     */
    private final List<AudioItem> items;
    /**
     * A permutation of 0..size-1 drawn at construction; step reads it only in SHUFFLE mode, where
     * a track's position here is its place in the walk.
     */
    private final List<Integer> order = new ArrayList<Integer>();
    /**
     * -1 means no current track; step treats it as a point before the first or after the last
     * place.
     */
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        reshuffle();
    }

    /** True when a track list holds an entry that only PlaylistExpander.expand resolves. */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);
        // Pairs are checked only up to the shorter array; the file entries themselves are not
        // read.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromName(types[i]) == AudioItem.TrackType.PLAYLIST) return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any out-of-range index clears the selection: 5 on a three-track list gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 never counts as current, even when no track is selected.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) return i;
        }
        return -1;
    }

    /** Force the playlist to generate a new shuffle list. */
    public void reshuffle() {
        order.clear();
        for (int i = 0; i < items.size(); i++) order.add(i);
        Collections.shuffle(order);
    }

    /**
     * Moves to the next track: a track that ended repeats under ONE_TRACK; past the last track
     * the list starts again under ALL_TRACKS and otherwise ends. Returns false when no track is
     * next, leaving the index at -1.
     */
    public boolean next(AdvanceReason reason) {
        if (items.isEmpty()) return false;
        // Repeat-one holds the track only when it ended on its own and one is current; a MANUAL
        // next under ONE_TRACK steps on and stops after the last place, as with OFF.
        if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && currentIndex != -1) {
            return true;
        }
        return step(1);
    }

    public boolean previous() {
        // previous has no repeat-one case: it steps back, wrapping only under ALL_TRACKS.
        return !items.isEmpty() && step(-1);
    }

    private boolean step(int direction) {
        boolean shuffled = shuffleMode == ShuffleMode.SHUFFLE;
        // With no current track a forward step starts just before 0 and a backward one just past
        // the end. In SHUFFLE the place is the index's position in order: with order [2,0,1] and
        // current 0 the place is 1, and stepping forward gives order.get(2) = 1.
        int position = currentIndex == -1 ? (direction > 0 ? -1 : items.size())
                : shuffled ? order.indexOf(currentIndex) : currentIndex;
        position += direction;
        if (position < 0 || position >= items.size()) {
            // Past either end without ALL_TRACKS the walk ends at -1; a later next then starts
            // again from the first place.
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return false;
            }
            // Adding the size first keeps Java's remainder non-negative: on three tracks place 3
            // wraps to 0 and place -1 to 2.
            position = (position + items.size()) % items.size();
        }
        currentIndex = shuffled ? order.get(position) : position;
        return true;
    }

    /** Same id and the same tracks in the same order. */
    public boolean isSameList(Playlist other) {
        // Only the id and the tracks count; name, modes and current index are ignored.
        if (other == null || other.items.size() != items.size() || !equal(id, other.id)) return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i))) return false;
        }
        return true;
    }

    /** The same list with the same current index and modes. */
    public boolean isEqualTo(Object other) {
        if (!(other instanceof Playlist)) return false;
        Playlist playlist = (Playlist) other;
        // Still ignores creationMode, playbackState and all metadata other than id.
        return isSameList(playlist) && currentIndex == playlist.currentIndex
                && shuffleMode == playlist.shuffleMode && repeatMode == playlist.repeatMode;
    }

    public boolean isSameInstance(Playlist other) {
        return this == other;
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Builds a playlist from a screen's track arrays, resolving playlist-file entries on expand. */
    public static class PlaylistExpander {
        public String id;
        public String name;
        public CreationMode creationMode = CreationMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        public String source;
        public String genre;
        public String category;
        public String comment;
        /**
         * Collects tracks across loadTracks and expand calls; build copies it, so later additions
         * do not reach playlists already built.
         */
        private final List<AudioItem> tracks = new ArrayList<AudioItem>();
        /**
         * volatile, so flags written on one thread are seen by the expand loop and status queries
         * on another.
         */
        private volatile boolean running;
        private volatile boolean cancelled;

        /**
         * Leaves id and name null, so build gives a null id and an empty folder.
         */
        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds the tracks of the four parallel array resources as they stand. */
        public PlaylistExpander loadTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(titles[i], files[i], descriptions[i], AudioItem.TrackType.fromName(types[i])));
            }
            return this;
        }

        /**
         * Adds the tracks, replacing each playlist-file entry (an asset in the playlist folder or
         * a URL, in M3U form) by the tracks it lists. An entry that cannot be read is left out.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            running = true;
            try {
                // cancelled is checked before each entry and never cleared: tracks added so far
                // stay, and any later expand call adds nothing.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.fromName(trackTypes[i]);
                    if (type != AudioItem.TrackType.PLAYLIST) {
                        tracks.add(new AudioItem(titles[i], files[i], descriptions[i], type));
                        continue;
                    }
                    try {
                        // An entry holding "://" is fetched as a URL; any other is opened as an
                        // asset under the name's folder, so "a.m3u" for name "Audio316988/x" opens
                        // "Audio316988/a.m3u".
                        InputStream in = files[i].contains("://") ? new URL(files[i]).openStream()
                                : AppUtils.context.getAssets().open(folderOf(name) + "/" + files[i]);
                        readM3u(in, descriptions[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } finally {
                running = false;
            }
            return this;
        }

        /**
         * An #EXTINF line titles only the next track line; other # lines and blank lines are
         * skipped without clearing that title. A track line with no #EXTINF before it becomes its
         * own title, and every track gets the entry's description.
         */
        private void readM3u(InputStream in, String description) throws IOException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = null;
                for (String line; (line = reader.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // Takes the text after the first comma, so "#EXTINF:180,Song" gives
                        // "Song"; with no comma indexOf gives -1 and the whole #EXTINF line
                        // becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        tracks.add(new AudioItem(title != null ? title : line, line, description,
                                AudioItem.TrackType.fromName(line.contains("://") ? "url" : "asset")));
                        title = null;
                    }
                }
            } finally {
                reader.close();
            }
        }

        public Playlist build() {
            // The copy keeps the built playlist apart from further additions; its constructor
            // draws a new shuffle order and leaves the index at -1.
            Playlist playlist = new Playlist(new ArrayList<AudioItem>(tracks));
            // With no id the name serves as the id that isSameList compares.
            playlist.id = id != null ? id : name;
            playlist.name = name;
            playlist.folder = folderOf(name);
            playlist.creationMode = creationMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.genre = genre;
            playlist.category = category;
            playlist.comment = comment;
            return playlist;
        }

        public void cancel() {
            // One-way: nothing clears the flag, so a cancelled expander stays cancelled.
            cancelled = true;
        }

        public boolean isRunning() {
            return running;
        }

        /** An expander runs as soon as it is asked to, so it never waits in a queue. */
        public boolean isQueued() {
            return false;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** "Audio316988/playlist_..." keeps its assets in the folder "Audio316988". */
        private static String folderOf(String name) {
            // The slash must follow at least one character: "x/y" gives "x", while "/y", "y" and
            // null give "".
            return name != null && name.indexOf('/') > 0 ? name.substring(0, name.indexOf('/')) : "";
        }
    }

    /** Reads and writes a playlist as JSON in a file of the app's storage, with its save time. */
    public static class PlaylistLoader {
        public enum LoadCancelMode { NONE, CANCELLED }

        /**
         * Set by callers to stop work in progress; read checks it per line and write per track.
         */
        public volatile LoadCancelMode cancelMode = LoadCancelMode.NONE;
        public long savedTimeMillis;
        private Playlist playlist;
        private JSONObject json;
        private volatile boolean running;
        /**
         * Set by a JSON error in read or createPlaylist and never cleared; IO errors are thrown
         * instead.
         */
        private boolean failed;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file has not been saved yet. */
        public void read(Context context, String filename) throws IOException {
            // A cancel stops reading but the text so far is still parsed, and a JSON error there
            // sets failed rather than throwing; lines are joined with no separator.
            running = true;
            try {
                InputStream in = context.openFileInput(filename);
                StringBuilder text = new StringBuilder();
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                try {
                    for (String line; (line = reader.readLine()) != null && !isCancelled(); ) text.append(line);
                } finally {
                    reader.close();
                }
                json = new JSONObject(text.toString());
                // json is already set when a missing savedTimeMillis sets failed, so
                // createPlaylist can still read it.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                failed = true;
            } finally {
                running = false;
            }
        }

        /**
         * Needs the playlist given to the constructor. A cancel seen during the track loop throws
         * before the file is opened, leaving any earlier save intact; otherwise MODE_PRIVATE
         * replaces the file.
         */
        public void write(Context context, String filename) throws IOException {
            running = true;
            try {
                JSONObject root = new JSONObject();
                root.put("savedTimeMillis", System.currentTimeMillis());
                // JSONObject.put drops a key whose value is null; createPlaylist's fallbacks bring
                // such metadata back as null, but a null track title, uri or description comes
                // back as "".
                root.put("id", playlist.id);
                root.put("name", playlist.name);
                root.put("folder", playlist.folder);
                root.put("source", playlist.source);
                root.put("genre", playlist.genre);
                root.put("category", playlist.category);
                root.put("comment", playlist.comment);
                root.put("activityClassName", playlist.activityClassName);
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    if (isCancelled()) throw new IOException("Saving " + filename + " was cancelled");
                    tracks.put(new JSONObject().put("title", item.title).put("uri", item.uri)
                            .put("description", item.description).put("type", item.type.name()));
                }
                root.put("tracks", tracks);
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(root.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                running = false;
            }
        }

        /**
         * Needs a read that parsed the file; a missing "tracks" or other JSON error sets failed
         * and returns null. The type goes through valueOf, so it must be one of TrackType's
         * constant names as write stores them.
         */
        public Playlist createPlaylist(Context context) {
            try {
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<AudioItem>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    items.add(new AudioItem(track.optString("title"), track.optString("uri"),
                            track.optString("description"), AudioItem.TrackType.valueOf(track.getString("type"))));
                }
                Playlist loaded = new Playlist(items);
                loaded.id = json.optString("id", null);
                loaded.name = json.optString("name", null);
                loaded.folder = json.optString("folder", "");
                loaded.source = json.optString("source", null);
                loaded.genre = json.optString("genre", null);
                loaded.category = json.optString("category", null);
                loaded.comment = json.optString("comment", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                return loaded;
            } catch (JSONException e) {
                failed = true;
                return null;
            }
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isQueued() {
            return false;
        }

        public boolean isCancelled() {
            return cancelMode == LoadCancelMode.CANCELLED;
        }

        public boolean hasFailed() {
            return failed;
        }
    }
}
