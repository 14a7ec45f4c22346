/*
 * Unit tests for Playlist: stepping with next and previous under each repeat mode, shuffle order,
 * the three ways two lists compare, expansion of track arrays into items, and writing and reading
 * the JSON file through PlaylistLoader. Most tests build their list with the playlist helper,
 * whose tracks are all plain assets. The expansion test reads the app's real resources for
 * Audio316988, so it sets AppUtils.context first.
 */
package com.telbevik.jassmanaknewsongs;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules a playlist walks by, and how it is built, expanded and kept in a file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * Builds size asset tracks, so size 3 gives track0.mp3 to track2.mp3, passing the same array
     * as files, titles and descriptions; the name Folder/list gives the folder Folder that the
     * save test checks.
     */
    private static Playlist playlist(int size) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Folder/list");
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        return expander.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // With no repeat mode set, next from the last of three tracks fails and leaves the index
        // at -1.
        assertFalse("past the end the list stops", playlist.next(Playlist.AdvanceReason.MANUAL));
        assertEquals(-1, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: next goes from 2 to 0, then previous goes from 0
        // back to 2.
        playlist.setCurrentIndex(2);
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK keeps index 2 only when the track ended; a MANUAL next still moves on, and it
        // fails at the end as with no repeat.
        assertTrue(playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
        assertEquals("an ended track repeats", 2, playlist.getCurrentIndex());
        assertFalse("the user still moves on", playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnce() {
        Playlist playlist = playlist(8);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // After SHUFFLE is set and reshuffle is called, next runs until it returns false; each
        // index must be new, and the set size proves that all eight came up exactly once.
        playlist.reshuffle();
        HashSet<Integer> seen = new HashSet<>();
        while (playlist.next(Playlist.AdvanceReason.TRACK_ENDED)) {
            assertTrue(seen.add(playlist.getCurrentIndex()));
        }
        assertEquals(8, seen.size());
    }

    @Test
    public void sameListEqualAndSameInstanceAreToldApart() {
        Playlist first = playlist(3);
        Playlist second = playlist(3);
        // isSameList compares the tracks, isSameInstance fails for two separate builds, and
        // isEqualTo also weighs the current index; a shorter list or null is never the same list.
        assertTrue(first.isSameList(second));
        assertFalse(first.isSameInstance(second));
        second.setCurrentIndex(1);
        assertFalse(first.isEqualTo(second));
        assertFalse(first.isSameList(playlist(2)));
        assertFalse(first.isSameList(null));
    }

    @Test
    public void expandingReplacesAPlaylistFileByItsTracks() {
        AppUtils.context = RuntimeEnvironment.getApplication();
        // The two entries of type playlist are replaced by what their files hold, leaving three
        // items: Morning's track, then Night Song as an asset and a cacheable localhost URL. The
        // folder is the part of the name before the slash.
        Playlist playlist = new Playlist.PlaylistExpander("id", "Audio316988/playlist")
                .expand(new String[] {"morning_song.mp3", "more_songs.m3u", "missing.m3u"},
                        new String[] {"Morning", "More", "Missing"}, new String[] {"a", "b", "c"},
                        new String[] {"asset", "playlist", "playlist"})
                .build();
        assertEquals("Audio316988", playlist.folder);
        assertEquals(3, playlist.size());
        assertEquals("Night Song", playlist.getItem(1).title);
        assertTrue(playlist.getItem(1).isAsset());
        assertEquals("http://localhost:8765/online_song.mp3", playlist.getItem(2).uri);
        assertTrue(playlist.getItem(2).isCacheable());
        // isExpandable reads a screen's type and file arrays; Audio316988's arrays can be expanded
        // and Audio317014's cannot.
        assertTrue(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio316988_track_types, R.array.Audio316988_track_files));
        assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication(),
                R.array.Audio317014_track_types, R.array.Audio317014_track_files));
    }

    @Test
    public void aSavedPlaylistReadsBackWithItsSaveTime() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        Playlist saved = playlist(3);
        long before = System.currentTimeMillis();
        // The save time is taken when the file is written, so it is at least before; the list read
        // back has the same tracks and the folder taken from Folder/list.
        new Playlist.PlaylistLoader(saved).write(context, "list.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "list.json");
        assertFalse(loader.hasFailed());
        assertTrue(loader.savedTimeMillis >= before);
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isSameList(saved));
        assertEquals("Folder", loaded.folder);
    }

    @Test(expected = FileNotFoundException.class)
    public void readingAMissingFileSaysSo() throws IOException {
        // A missing file throws FileNotFoundException from read instead of marking the loader as
        // failed, unlike the damaged file below.
        new Playlist.PlaylistLoader().read(RuntimeEnvironment.getApplication(), "none.json");
    }

    @Test
    public void aDamagedFileFailsTheRead() throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        // Text that is not JSON is read without an exception, and hasFailed reports the failure.
        context.openFileOutput("bad.json", Context.MODE_PRIVATE).write("{not json".getBytes());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.read(context, "bad.json");
        assertTrue(loader.hasFailed());
    }
}
