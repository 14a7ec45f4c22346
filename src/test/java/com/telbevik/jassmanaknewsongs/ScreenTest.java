/*
 * Runs the same user-level checks on each of the three screens. Each parameter row gives the
 * screen's class, the rows that hold an asset track, a server URL and a live stream, and the
 * titles the list must show in order. Before each test a local server is started, the harness
 * installed and the screen opened. Tests then act through views, menus and context-menu groups,
 * and use Host.runUntil to wait for AudioService and AudioCacheService to reach a state. Covered
 * are playback controls, persisted shuffle and repeat modes, the options menu, track info for each
 * kind of track, setting a track as a sound behind two permission steps, and downloads that must
 * last through rotation and a switch of screens.
 */
package com.telbevik.jassmanaknewsongs;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What a screen does, run on each of the three from its start as a user does it. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreenTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Fields per row: display name, screen class, the asset row, the URL row, the stream row
        // and the expected titles; for example Audio317014 has its stream at 0, its URL at 1 and
        // its asset at 2.
        return Arrays.asList(new Object[][] {
                {"Audio316988", Audio316988.class, 0, 3, 4,
                        new String[] {"Morning Song", "Evening Song", "Night Song", "Online Song", "Jassmanak Live"}},
                {"Audio317014", Audio317014.class, 2, 1, 0,
                        new String[] {"Jassmanak Live", "Online Song", "Festival Song"}},
                {"Audio317037", Audio317037.class, 0, 1, 2,
                        new String[] {"Favourite Song", "Favourite Online", "Jassmanak Live"}},
        });
    }

    private final Class<? extends Activity> screen;
    private final int assetRow;
    private final int urlRow;
    private final int streamRow;
    private final String[] titles;
    /**
     * Drives lifecycle steps such as recreate, stop and restart; after recreate the field activity
     * is read again from it, because the tests then work on the new instance.
     */
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    /**
     * name only labels the run through the "{0}" pattern and is not stored.
     */
    public ScreenTest(String name, Class<? extends Activity> screen, int assetRow, int urlRow, int streamRow, String[] titles) {
        this.screen = screen;
        this.assetRow = assetRow;
        this.urlRow = urlRow;
        this.streamRow = streamRow;
        this.titles = titles;
    }

    @Before
    public void openScreen() throws IOException {
        // The local server is started before the screen opens because the URL rows, the stream
        // lookups and the downloads in these tests reach it.
        LocalServer.start();
        Host.install();
        controller = Screens.open(screen);
        activity = controller.get();
    }

    private AudioService player() {
        // Both accessors ask Host.service at each use rather than keeping an instance across
        // lifecycle steps.
        return Host.service(AudioService.class);
    }

    private AudioCacheService cache() {
        return Host.service(AudioCacheService.class);
    }

    /**
     * Opens the row's context menu, takes the entry of the given group, fails naming the row and
     * group if the screen does not offer it, then selects the entry and lets queued work run.
     */
    private void choose(int position, int group) {
        MenuItem entry = Screens.entry(Screens.contextMenu(activity, position), group);
        assertNotNull("row " + position + " offers group " + group, entry);
        activity.onContextItemSelected(entry);
        Host.run();
    }

    private void play(int position) {
        Screens.row(activity, position).performClick();
        // The result of runUntil is asserted, so a track that never starts fails the test here.
        assertTrue(Host.runUntil(() -> player().isPlaying()));
    }

    private AlertDialog trackInfoDialog() {
        // The dialog is waited for rather than read at once because the info appears only after a
        // lookup, which the rotation test shows running behind a progress dialog.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The user's answer on the system's write-settings screen. */
    private void setCanWriteSettings(boolean allowed) {
        // Writing settings is granted or refused by the app-op mode for this package and uid;
        // MODE_ERRORED is what the tests use for a refusal.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OP_WRITE_SETTINGS,
                Process.myUid(), activity.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static String text(Dialog dialog, int id) {
        // A missing view would throw a NullPointerException, which fails the test.
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void showsItsTracksInOrderWithNoAd() {
        // The adapter count must equal the number of titles exactly, each row must show its title
        // in order, and the ad layout must be GONE.
        assertEquals(titles.length, Screens.list(activity).getAdapter().getItemCount());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], Screens.rowTitle(activity, i));
        }
        assertEquals(View.GONE, activity.findViewById(R.id.contentAdLayout).getVisibility());
    }

    @Test
    public void tappingARowPlaysThatTrackAndTheControlsFollowIt() {
        play(assetRow);
        assertEquals(titles[assetRow], player().getCurrentItem().title);
        assertEquals(titles[assetRow], Screens.text(activity, R.id.track_title));
        // The asset row on every screen shows a total time of 0:02, and the pause button shows
        // that it is playing.
        assertEquals("0:02", Screens.text(activity, R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.VISIBLE, Screens.row(activity, assetRow).findViewById(R.id.current_marker).getVisibility());
    }

    @Test
    public void musicControlsPauseResumeMoveAndSeek() {
        // Row 1 is used on every screen, so next must reach titles[2] and prev must return to
        // titles[1]; every screen has at least three rows.
        play(1);
        activity.findViewById(R.id.pause).performClick();
        assertTrue(Host.runUntil(() -> player().isPaused()));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        activity.findViewById(R.id.play).performClick();
        assertTrue(Host.runUntil(() -> player().isPlaying()));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called as if the user dragged to 1500 ms; the player must then reach at
        // least that position, and the current time reads 0:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        assertTrue(Host.runUntil(() -> player().getCurrentPosition() >= 1500));
        assertEquals("0:01", Screens.text(activity, R.id.time_current));

        activity.findViewById(R.id.next).performClick();
        assertTrue(Host.runUntil(() -> titles[2].equals(player().getCurrentItem().title) && player().isPlaying()));
        activity.findViewById(R.id.prev).performClick();
        assertTrue(Host.runUntil(() -> titles[1].equals(player().getCurrentItem().title) && player().isPlaying()));
    }

    @Test
    public void aStateBroadcastWithoutAKnownStateIsIgnored() {
        play(assetRow);
        // One broadcast carries no state extra and the other an unknown state name; neither may
        // change the controls, so pause stays visible.
        activity.sendBroadcast(new Intent("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED"));
        activity.sendBroadcast(new Intent("com.telbevik.jassmanaknewsongs.broadcast.STATE_CHANGED")
                .putExtra("com.telbevik.jassmanaknewsongs.extra.STATE", "Rewinding"));
        Host.run();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
    }

    @Test
    public void thePausedTimeBlinksUntilTheScreenCloses() {
        play(assetRow);
        activity.findViewById(R.id.pause).performClick();
        assertTrue(Host.runUntil(() -> player().isPaused()));
        View time = activity.findViewById(R.id.time_current);
        int shown = time.getVisibility();
        // While paused, half a second of main-looper time must toggle the time view's visibility.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue("it blinks", shown != time.getVisibility());

        // After destroy, 1.5 s of idling must leave the visibility unchanged, so the blinking ends
        // with the screen.
        controller.pause().stop().destroy();
        shown = time.getVisibility();
        ShadowLooper.idleMainLooper(1500, TimeUnit.MILLISECONDS);
        assertEquals("it no longer blinks", shown, time.getVisibility());
    }

    @Test
    public void shuffleAndRepeatModesPersistAcrossARestart() {
        // The shuffle indicator turns shuffle on, the repeat indicator first repeats one song,
        // then the menu switches to repeat all, and the screen is destroyed before it is reopened.
        activity.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        activity.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        Menu menu = Screens.optionsMenu(activity);
        activity.onOptionsItemSelected(menu.findItem(R.id.repeat_mode_all));
        controller.pause().stop().destroy();

        // Both the reopened screen's menu and the player must report the last choices, SHUFFLE and
        // ALL_TRACKS.
        activity = Screens.open(screen).get();
        menu = Screens.optionsMenu(activity);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void optionsMenuSharesStopsFindsTheTrackAndReachesTheOtherScreens() {
        Menu menu = Screens.optionsMenu(activity);
        // Before anything plays, going to the current track only shows the no-current-track toast.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        play(assetRow);
        activity.onOptionsItemSelected(menu.findItem(R.id.share));
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The options-menu share sends only the title, with no tags appended, unlike the
        // context-menu share checked in the track-info tests.
        assertEquals("Listening to " + titles[assetRow], share.getStringExtra(Intent.EXTRA_TEXT));

        // The last row plays while the list, one row high, shows only its top.
        int last = titles.length - 1;
        play(last);
        RecyclerView list = Screens.list(activity);
        // The row height is read from the first child while the list still has its full size.
        int rowHeight = list.getChildAt(0).getHeight();
        // Measures and lays out the list 480 px wide and one row high, so only position 0 fits
        // until the list scrolls.
        Runnable oneRow = () -> {
            list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(rowHeight, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 480, rowHeight);
        };
        oneRow.run();
        LinearLayoutManager rows = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(0, rows.findLastVisibleItemPosition());
        // goto_current_track must scroll until the last row is the visible one; the toast count
        // staying at 1, the earlier no-current-track toast, shows that no toast was raised this
        // time.
        activity.onOptionsItemSelected(menu.findItem(R.id.goto_current_track));
        oneRow.run();
        assertEquals(last, rows.findLastVisibleItemPosition());
        assertEquals(1, ShadowToast.shownToastCount());

        activity.onOptionsItemSelected(menu.findItem(R.id.stop));
        assertTrue(Host.runUntil(() -> player().isStopped()));

        List<String> reached = new ArrayList<>();
        // Every item in the navigation group must start one activity; in menu order, the classes
        // reached must equal the activity_000_classes array with this screen removed.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == AndromoActivity.NAVIGATION_GROUP) {
                activity.onOptionsItemSelected(menu.getItem(i));
                reached.add(shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            }
        }
        List<String> others = new ArrayList<>(Arrays.asList(activity.getResources().getStringArray(R.array.activity_000_classes)));
        others.remove(screen.getName());
        assertEquals(others, reached);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        // For an asset, the info dialog shows an artist starting with Jassmanak and a year of the
        // form 20xx, and the stream-status line stays hidden.
        choose(assetRow, 6);
        AlertDialog dialog = trackInfoDialog();
        assertEquals(titles[assetRow], text(dialog, R.id.title_text));
        assertTrue(text(dialog, R.id.artist_text).startsWith("Jassmanak"));
        assertTrue(text(dialog, R.id.year_text).matches("20\\d\\d"));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());

        // The context-menu share appends the artist, album and year in parentheses, read from the
        // same dialog.
        choose(assetRow, 4);
        assertEquals("Listening to " + titles[assetRow] + " (" + text(dialog, R.id.artist_text) + ", "
                        + text(dialog, R.id.album_text) + ", " + text(dialog, R.id.year_text) + ")",
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheTagsOfAServerTrack() {
        choose(urlRow, 6);
        AlertDialog dialog = trackInfoDialog();
        assertEquals("Server Band", text(dialog, R.id.artist_text));
        assertEquals("Online", text(dialog, R.id.album_text));

        // For a URL track the share appends the server's tags and then the track's URI after the
        // parentheses.
        choose(urlRow, 4);
        String track = ((PlaylistAdapter) Screens.list(activity).getAdapter()).getItem(urlRow).uri;
        assertEquals("Listening to " + titles[urlRow] + " (Server Band, Online, 2022) " + track,
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void trackInfoShowsTheStreamServersStatus() {
        choose(streamRow, 6);
        AlertDialog dialog = trackInfoDialog();
        // A stream's title ends with the song now playing, and the status line starts with the
        // online text and reports listener counts and bitrate.
        assertTrue(text(dialog, R.id.title_text).endsWith("Live, Loud Song"));
        String status = text(dialog, R.id.shoutcast_text);
        assertTrue(status, status.startsWith(activity.getString(R.string.metadata_status_online)));
        assertTrue(status, status.contains("Listeners: 5 (4 unique)") && status.contains("Bitrate: 128 kbps"));
    }

    @Test
    public void aFailedStreamLookupSaysSoAndIsNotRepeated() {
        // With no status page the lookup fails with a toast; the second time only the plain title
        // is shown, and the unchanged request count shows that the server was not asked again.
        LocalServer.statusPage = null;
        choose(streamRow, 6);
        assertTrue(Host.runUntil(() -> activity.getString(R.string.unable_to_get_track_info).equals(ShadowToast.getTextOfLatestToast())));
        int requests = LocalServer.requests;
        choose(streamRow, 6);
        AlertDialog dialog = trackInfoDialog();
        assertEquals(titles[streamRow], text(dialog, R.id.title_text));
        assertEquals(requests, LocalServer.requests);
    }

    @Test
    public void setAsRingtoneAfterBothPermissionsMakesTheTrackTheDefaultSound() {
        // The fake provider registered for the media authority collects inserted rows, so the test
        // can inspect what was stored.
        FakeMediaStore mediaStore = Robolectric.setupContentProvider(FakeMediaStore.class, "media");
        ShadowEnvironment.setExternalStorageState("mounted");
        // With writing settings refused, choosing the sound first shows a dialog, and its positive
        // button opens the system's write-settings screen for a result.
        setCanWriteSettings(false);
        choose(assetRow, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.run();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Allowing the app-op and returning RESULT_OK leads on to the runtime storage permission
        // request, and granting it completes the chain.
        setCanWriteSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", asked[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.run();

        // One media row must be inserted, marked as a ringtone, pointing at a non-empty file, and
        // the default ringtone becomes its URI with id 1.
        assertEquals(1, mediaStore.rows.size());
        assertTrue(mediaStore.rows.get(0).getAsBoolean("is_ringtone"));
        assertTrue(new File(mediaStore.rows.get(0).getAsString("_data")).length() > 0);
        assertEquals("content://media/external/audio/media/1",
                RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE).toString());
    }

    @Test
    public void declinedWriteSettingsLeavesNothingPending() {
        // Declining the dialog must leave no activity started for a result, no permission request
        // and no service start.
        setCanWriteSettings(false);
        choose(assetRow, 3);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.run();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aLiveStreamIsNotSetAsASound() {
        ShadowEnvironment.setExternalStorageState("mounted");
        setCanWriteSettings(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Even with storage mounted and both permissions granted, a stream row is refused with a
        // toast naming the notification sound.
        choose(streamRow, 2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, activity.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadKeepsTheFileUntilItIsDeleted() {
        // The download of the URL row must end as a cached file of 40000 + TrackInfo.ID3V1_SIZE
        // bytes.
        choose(urlRow, 12);
        String track = ((PlaylistAdapter) Screens.list(activity).getAdapter()).getItem(urlRow).uri;
        assertTrue(Host.runUntil(() -> cache().isCached(track)));
        File file = new File(cache().getFilePath(track));
        assertEquals(40000 + TrackInfo.ID3V1_SIZE, file.length());

        // After a recreate, the track must still be cached and its row must still offer group 19,
        // the entry that deletes it below.
        controller.recreate();
        activity = controller.get();
        Host.run();
        assertTrue(cache().isCached(track));
        assertNotNull(Screens.entry(Screens.contextMenu(activity, urlRow), 19));

        // To another screen, which downloads a track of its own, and back, in Android's order.
        controller.pause();
        Class<? extends Activity> otherScreen = screen == Audio317037.class ? Audio317014.class : Audio317037.class;
        ActivityController<? extends Activity> other = Screens.open(otherScreen);
        controller.stop();
        activity = other.get();
        choose(1, 12);
        String otherTrack = ((PlaylistAdapter) Screens.list(activity).getAdapter()).getItem(1).uri;
        assertTrue(Host.runUntil(() -> cache().isCached(otherTrack)));
        other.pause();
        controller.restart().resume();
        other.stop();
        activity = controller.get();
        Host.run();
        assertTrue(cache().isCached(track));
        assertNotNull(Screens.entry(Screens.contextMenu(activity, urlRow), 19));
        // A cached track must play without streaming.
        play(urlRow);
        assertFalse(player().isStreaming());

        choose(urlRow, 19);
        // Group 19 must remove both the file and the cache entry.
        assertTrue(Host.runUntil(() -> !file.exists() && !cache().isCached(track)));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() {
        // Group 11 downloads the track and then plays it, and the player must be playing without
        // streaming.
        choose(urlRow, 11);
        assertTrue(Host.runUntil(() -> player().isPlaying()));
        assertEquals(titles[urlRow], player().getCurrentItem().title);
        assertFalse(player().isStreaming());
    }

    @Test
    public void aRunningDownloadCanBeCancelled() {
        // A slow server keeps the download running long enough to see DOWNLOADING and cancel it
        // with group 13; the cancelled download leaves neither a cache entry nor a file.
        LocalServer.slow = true;
        choose(urlRow, 12);
        String track = ((PlaylistAdapter) Screens.list(activity).getAdapter()).getItem(urlRow).uri;
        assertTrue(Host.runUntil(() -> cache().getStatus(track) == CacheItem.CacheState.DOWNLOADING));
        choose(urlRow, 13);
        assertTrue(Host.runUntil(() -> cache().getStatus(track) == CacheItem.CacheState.CANCELLED));
        assertFalse(cache().isCached(track));
        assertFalse(new File(cache().getFilePath(track)).exists());
    }

    @Test
    public void theCurrentTrackPausesStopsAndRestartsFromItsRow() {
        play(assetRow);
        // From the current track's row, groups 16, 14, 18 and 17 pause, resume, restart from the
        // start (the position drops below 1500) and stop, as each wait shows.
        choose(assetRow, 16);
        assertTrue(Host.runUntil(() -> player().isPaused()));
        choose(assetRow, 14);
        assertTrue(Host.runUntil(() -> player().isPlaying()));
        player().seekTo(1500);
        assertTrue(Host.runUntil(() -> player().getCurrentPosition() >= 1500));
        choose(assetRow, 18);
        assertTrue(Host.runUntil(() -> player().getCurrentPosition() < 1500));
        choose(assetRow, 17);
        assertTrue(Host.runUntil(() -> player().isStopped()));
    }

    @Test
    public void trackInfoAndPlaybackSurviveARotation() {
        play(assetRow);
        choose(assetRow, 6);
        String artist = text(trackInfoDialog(), R.id.artist_text);
        // After recreate, the info dialog must show the same artist, and the controls must again
        // show playback with the same title.
        controller.recreate();
        activity = controller.get();
        Host.run();
        assertEquals(artist, text(trackInfoDialog(), R.id.artist_text));
        assertTrue(Host.runUntil(() -> activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE));
        assertEquals(titles[assetRow], Screens.text(activity, R.id.track_title));
    }

    @Test
    public void aTrackInfoLookupStillRunningSurvivesARotation() {
        // The entry is selected without Host.run, so the lookup is still running when the screen
        // is recreated.
        activity.onContextItemSelected(Screens.entry(Screens.contextMenu(activity, assetRow), 6));
        controller.recreate();
        activity = controller.get();
        // Android shows the progress dialog again on the new screen; Robolectric does not.
        activity.showDialog(3);
        Host.run();
        // The lookup begun before the recreate must still fill the new screen's info dialog.
        assertTrue(text(trackInfoDialog(), R.id.artist_text).startsWith("Jassmanak"));
    }
}
