/*
 * Before each test, the local server and Host are reset and Audio317014 is opened. A download
 * comes from the context-menu entry that Screens.entry finds for 12 in row 1's menu, and Host.run
 * then delivers the resulting intent to AudioCacheService. The tests check that cached tracks
 * survive a service restart, that a non-audio answer ends in ERROR with no file, and that without
 * a network no intent reaches any service.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The offline cache across starts, and the downloads it refuses. */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    /**
     * The port and ".mp3" path match LocalServer, which answers such a path with a tagged track.
     */
    private static final String TRACK = "http://localhost:8765/online_song.mp3";
    private ActivityController<Audio317014> controller;
    private Activity activity;

    @Before
    public void open() throws IOException {
        LocalServer.start();
        Host.install();
        controller = Screens.open(Audio317014.class);
        activity = controller.get();
    }

    /**
     * Host keeps one instance per service class until destroy or install, so each call sees the
     * same cache state.
     */
    private static AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    private void download() {
        MenuItem entry = Screens.entry(Screens.contextMenu(activity, 1), 12);
        activity.onContextItemSelected(entry);
        // Selecting the entry only starts a service intent; Host.run delivers it.
        Host.run();
    }

    @Test
    public void theCacheMapIsSavedAndLoadedBackOnTheNextStart() {
        download();
        assertTrue(Host.runUntil(() -> cache().isCached(TRACK)));
        controller.pause().stop().destroy();
        Host.destroy(AudioCacheService.class);
        Host.run();
        // The map file must exist once the activity and service are gone, since it is all the next
        // start has to go on.
        assertTrue(activity.getFileStreamPath("Audio317014_cache.dat").exists());

        // install clears the kept services, so the next cache() call builds a fresh
        // AudioCacheService that can only know the track from the saved file.
        Host.install();
        activity = Screens.open(Audio317014.class).get();
        assertTrue(Host.runUntil(() -> cache().isCached(TRACK)));
        assertEquals(19, Screens.entry(Screens.contextMenu(activity, 1), 19).getGroupId());
    }

    @Test
    public void anHtmlAnswerIsRefused() {
        // This path falls into LocalServer's last branch, which returns a text/html page with
        // status 200.
        String page = "http://localhost:8765/page";
        cache().download(page, false, false);
        Host.run();
        // The test waits for ERROR, then checks that the track is not marked cached and that no
        // file remains at its path.
        assertTrue(Host.runUntil(() -> cache().getStatus(page) == CacheItem.CacheState.ERROR));
        assertFalse(cache().isCached(page));
        assertFalse(new File(cache().getFilePath(page)).exists());
    }

    @Test
    public void withoutANetworkNoDownloadStarts() {
        // A null active network makes the app see no connection.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // Clearing the list means only intents started by this download are counted.
        Host.delivered.clear();
        download();
        assertEquals(CacheItem.CacheState.NONE, cache().getStatus(TRACK));
        // An empty list means no service intent was started at all, not merely one that failed.
        assertTrue(Host.delivered.isEmpty());
    }
}
