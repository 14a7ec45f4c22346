/*
 * Drives the playlist manager services of the three list screens through Robolectric. The tests
 * check when a screen expands its track arrays and when it loads the saved playlist file instead,
 * how an unreadable file or a cancelled expansion is reported by broadcast and in shared
 * preferences, and how the refresh menu item runs expansion again. Each test starts with
 * Host.install. After Host.run, each test expects the work it started to have finished. The
 * intents recorded in Host.delivered are reduced to manager action names, which tells which path a
 * screen took. Tests that reach a manager by reflection build every action, extra and preferences
 * name from the screen name, so all three managers follow one naming pattern.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen whose list holds a playlist file: expanded, saved, loaded back and refreshed. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Name of the playlist file the Audio316988 screen keeps in app-private storage; the load test
     * builds the same shape of name as screen + "_playlist.json" for each manager.
     */
    private static final String FILE = "Audio316988_playlist.json";

    @Before
    public void install() {
        // Called before every test, as in the other screen tests, so each test opens its screens
        // with Host.install already done.
        Host.install();
    }

    /**
     * Keeps only intents whose action mentions PlaylistManager and returns the text after the last
     * dot, so "...Audio316988.PlaylistManager.action.LOAD" becomes "LOAD"; the order follows
     * Host.delivered, which lets a test read the first action sent.
     */
    private static List<String> deliveredActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : Host.delivered) {
            // Delivered intents may carry no action, and calling contains on a null action would
            // throw, so the null check comes first.
            if (intent.getAction() != null && intent.getAction().contains("PlaylistManager")) {
                actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }
        return actions;
    }

    /**
     * Resolves FILE in the application's private files directory, the same place openFileOutput
     * writes in the other tests.
     */
    private static File playlistFile() {
        return RuntimeEnvironment.getApplication().getFileStreamPath(FILE);
    }

    @Test
    public void theFirstStartExpandsAndSavesAndTheNextLoadsTheFile() {
        // First open with no file present: the screen must expand its tracks and write the file,
        // which the next two asserts check.
        ActivityController<Audio316988> first = Screens.open(Audio316988.class);
        assertEquals("Night Song", Screens.rowTitle(first.get(), 2));
        assertTrue(playlistFile().exists());
        // The first screen is closed and pending work is run before delivered is cleared, so only
        // intents from the second open are counted below.
        first.pause().stop().destroy();
        Host.run();

        Host.delivered.clear();
        Activity second = Screens.open(Audio316988.class).get();
        assertEquals("Night Song", Screens.rowTitle(second, 2));
        // The second open finds the file, so LOAD is expected and EXPAND is not, while row 2 shows
        // the same title as before.
        assertTrue(deliveredActions().contains("LOAD"));
        assertFalse(deliveredActions().contains("EXPAND"));
    }

    @Test
    public void aStaleFileLeadsToExpansion() throws IOException {
        // Writes a playlist with a save time of 1000 ms after the epoch and one track titled Old
        // Song, so the rows show whether this file was used.
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(FILE, Context.MODE_PRIVATE)) {
            out.write(("{\"savedTimeMillis\":1000,\"id\":\"x\",\"name\":\"Audio316988/old\",\"folder\":\"Audio316988\","
                    + "\"tracks\":[{\"title\":\"Old Song\",\"uri\":\"old.mp3\",\"description\":\"\",\"type\":\"ASSET\"}]}").getBytes());
        }
        Activity activity = Screens.open(Audio316988.class).get();
        // The file is not used: the status ends SAVED, row 0 shows Morning Song rather than Old
        // Song, and EXPAND was delivered.
        assertEquals(PlaylistStatus.SAVED, Audio316988_PlaylistManager.getStatus(activity));
        assertEquals("Morning Song", Screens.rowTitle(activity, 0));
        assertTrue(deliveredActions().contains("EXPAND"));
    }

    @Test
    public void eachManagerReportsAnUnreadableFileAsALoadingError() throws Exception {
        // Each manager gets its own file, action prefix and preferences name, all built from the
        // screen name.
        for (String screen : new String[] {"Audio316988", "Audio317014", "Audio317037"}) {
            Context app = RuntimeEnvironment.getApplication();
            try (OutputStream out = app.openFileOutput(screen + "_playlist.json", Context.MODE_PRIVATE)) {
                out.write("not a playlist".getBytes());
            }
            // The LOAD action and the FILENAME extra go to the manager class found by name, for
            // example Audio317014_PlaylistManager.
            Intent load = new Intent("com.telbevik.jassmanaknewsongs." + screen + ".PlaylistManager.action.LOAD", null, app,
                    Class.forName("com.telbevik.jassmanaknewsongs." + screen + "_PlaylistManager"));
            load.putExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.FILENAME", screen + "_playlist.json");
            app.startService(load);
            Host.run();
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // Only the last broadcast is checked, because broadcasts from earlier loop passes stay
            // in the shadow's list.
            Intent notLoaded = sent.get(sent.size() - 1);
            assertEquals("com.telbevik.jassmanaknewsongs." + screen + ".PlaylistManager.broadcast.PLAYLIST_NOT_LOADED", notLoaded.getAction());
            assertEquals(screen, "ERROR_LOADING", notLoaded.getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS"));
            // The status is also stored as an enum name under STATUS, in preferences named after
            // the action prefix, and it must parse back to ERROR_LOADING.
            assertEquals(PlaylistStatus.ERROR_LOADING, PlaylistStatus.valueOf(app.getSharedPreferences(
                    "com.telbevik.jassmanaknewsongs." + screen + ".PlaylistManager", Context.MODE_PRIVATE).getString("STATUS", null)));
        }
    }

    @Test
    public void anExpansionAfterACancelIsReportedOnceAsCancelled() throws Exception {
        for (String screen : new String[] {"Audio316988", "Audio317014", "Audio317037"}) {
            Context app = RuntimeEnvironment.getApplication();
            Class<? extends Service> type = Class.forName("com.telbevik.jassmanaknewsongs." + screen + "_PlaylistManager")
                    .asSubclass(Service.class);
            // A current playlist, here an empty one, is set first through the static setter,
            // invoked by reflection with a null receiver.
            type.getDeclaredMethod("setCurrentPlaylist", Playlist.class).invoke(null, new Playlist(new ArrayList<AudioItem>()));
            String prefix = "com.telbevik.jassmanaknewsongs." + screen + ".PlaylistManager.";
            // CANCEL is handed straight to the service instance rather than sent through
            // startService, so it takes effect before EXPAND is started.
            Host.service(type).onStartCommand(new Intent(prefix + "action.CANCEL", null, app, type), 0, 1);
            List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
            // The count taken before EXPAND is started lets subList keep only what the expansion
            // reported once Host.run has finished.
            int before = sent.size();
            app.startService(new Intent(prefix + "action.EXPAND", null, app, type));
            Host.run();
            List<Intent> reports = sent.subList(before, sent.size());
            // Exactly one report is expected: an ERROR broadcast with status CANCELLED_EXPANDING,
            // the same value that is stored in preferences.
            assertEquals(screen, 1, reports.size());
            assertEquals(prefix + "broadcast.ERROR", reports.get(0).getAction());
            assertEquals("CANCELLED_EXPANDING", reports.get(0).getStringExtra("com.telbevik.jassmanaknewsongs.PlaylistManager.extra.STATUS"));
            // The preferences name is the prefix without its trailing dot.
            assertEquals("CANCELLED_EXPANDING", app.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE)
                    .getString("STATUS", null));
        }
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerRunningMeanwhile() {
        Activity activity = Screens.open(Audio316988.class).get();
        Menu menu = Screens.optionsMenu(activity);
        MenuItem refresh = menu.findItem(R.id.refresh);
        Host.delivered.clear();
        // Before Host.run the refresh item carries an action view, and after the run it has none,
        // so the spinner covers exactly the expansion.
        activity.onOptionsItemSelected(refresh);
        assertNotNull("the spinner runs", refresh.getActionView());
        Host.run();
        assertNull("the spinner stops", refresh.getActionView());
        // Delivered was cleared just before the selection, so the first manager action is the one
        // that refresh sent.
        assertEquals("EXPAND", deliveredActions().get(0));
        assertEquals(PlaylistStatus.SAVED, Audio316988_PlaylistManager.getStatus(activity));
    }

    @Test
    public void aListWithoutAPlaylistFileHasNoRefresh() {
        // Audio317014, whose track arrays PlaylistTest finds not expandable, gets no refresh item
        // and delivers no manager action when it opens.
        Activity activity = Screens.open(Audio317014.class).get();
        assertNull(Screens.optionsMenu(activity).findItem(R.id.refresh));
        assertTrue(deliveredActions().isEmpty());
    }
}
