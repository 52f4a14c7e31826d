/*
 * Robolectric tests for the Audio117128 screen, opened by a dashboard tap with the window in touch
 * mode. They check the list, playback buttons, seek bar, shuffle and repeat memory, track info,
 * ringtone setting, sharing, playlist refresh and the saved list position against the bound
 * AudioService. open stores the controller and activity in fields, creates the options menu and
 * pumps pending work, so that click, menu and contextItem act on the current screen. The remote
 * and live helper makes row 0 a remote track and row 1 a live stream whose status page comes from
 * a loopback server, which each test stops in finally. Context groups 1 to 3 set the ringtone,
 * notification and alarm sound, 4 shares and 6 shows track info.
 */
package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio117128Test extends ScreenTestSupport {
    /**
     * Asset folder of the two shipped tones; the evening tone's tags are keyed on a path under it.
     */
    static final String FOLDER = "Audio117128/playlist_572723_605300_117128";

    ActivityController<Audio117128> controller;
    Audio117128 screen;

    @Before
    public void setUp() throws Exception {
        // 125000 ms is the tone length that later shows up as the seek bar maximum and as 2:05,
        // since 125 s is 2 min 5 s.
        registerTones(FOLDER, 125000);
        // the screen is reached by a tap: the window is in touch mode, as on a device
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    private Audio117128 open() {
        return open(null);
    }

    /**
     * saved becomes the activity's saved state. The options menu is built here for menu and
     * options, and pump lets the first track start before the tests look.
     */
    private Audio117128 open(Bundle saved) {
        controller = tapDashboardEntry(3, Audio117128.class, saved);
        screen = controller.get();
        createOptionsMenu(screen);
        pump();
        return screen;
    }

    /** Waits for the track info dialog (a loader runs in the background). */
    private Dialog awaitTrackInfo() throws Exception {
        // waitFor idles between checks until showingTrackInfo is true, and the assertion fails if
        // it never is.
        assertTrue(waitFor(() -> screen.showingTrackInfo, ScreenTestSupport::idle));
        return ShadowDialog.getLatestDialog();
    }

    /** Gives the screen a playlist of a remote track and a live stream whose status page the server serves. */
    private HttpServer remoteAndLive(String page, CountDownLatch release) throws Exception {
        // The page is what the live row's status shows; callers that only need the playlist pass
        // an empty page.
        HttpServer server = statusServer(page, release);
        screen.playlist = remoteAndLive(FOLDER, Audio117128.class, server);
        return server;
    }

    @Test
    public void listsTheShippedTracksAndATapPlaysOneWithTitleSeekBarAndTimes() {
        open();
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Evening Tone", ((AudioItem) list.getAdapter().getItem(1)).getTitle());
        // opening the screen starts its first track
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        // Tapping row 1 moves playback from the first track to the evening tone.
        list.performItemClick(null, 1, 1);
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().getTitle());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(125000, seekBar.getMax());
        assertEquals("2:05", text(screen, R.id.time_total));
        // Three seconds of looper time give 0:03 as the elapsed time and at least 3000 ms of seek
        // bar progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 3000);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void buttonsAndOptionsMenuStopDriveTheServiceAndSeekingMovesIt() {
        open();
        // Pausing swaps the buttons: play is shown and pause is GONE.
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // next goes to the second tone and prev returns to the first.
        click(screen, R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called as a user drag would call it; 61000 ms moves the service there
        // and reads 1:01, since 61 s is 1 min 1 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        pump();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(screen, R.id.time_current));

        menu(screen, R.id.stop);
        // A stop leaves the service stopped and offers play again.
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByIndicatorsAndMenuAreRememberedWhenTheScreenOpensAgain() {
        open();
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        click(screen, R.id.indicator_repeat_box);
        // ALL_TRACKS is reached after two taps on the repeat indicator.
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        // The activity is closed here, and the one opened next must find the same shuffle and
        // repeat modes.
        close(controller);

        open();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.getPlayOrder());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource evening = assetSource(FOLDER + "/evening_tone.wav");
        // Tags are registered on the asset data source before the screen opens, so the loader can
        // read them.
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ilissa");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        open();
        contextItem(screen, 6, 1);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Ilissa", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2013", text(dialog, R.id.year_text));
        // The description is not among the registered tags, so it comes from the playlist entry.
        assertEquals("A short low tone", text(dialog, R.id.description_text));
        // A bundled file has no Shoutcast status, so that view is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStream() throws Exception {
        open();
        CountDownLatch release = new CountDownLatch(0);
        // Of these comma fields, the dialog shows 5 listeners, 4 unique, peak 12, max 100 and 128
        // kbps, with Band - Song as the song.
        HttpServer server = remoteAndLive("<HTML><body>5,1,12,100,4,128,Band - Song</body></html>", release);
        try {
            // The remote tag is keyed on row 0's URI with no headers, the data source expected for
            // that row.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(screen.playlist.getUri(0),
                    new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
            contextItem(screen, 6, 0);
            Dialog dialog = awaitTrackInfo();
            assertEquals("Remote", text(dialog, R.id.artist_text));
            // Cancelling the dialog, rather than pressing OK, also clears the showing flag.
            dialog.cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.showingTrackInfo);
            // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it on every show)
            screen.removeDialog(2);

            contextItem(screen, 6, 1);
            dialog = awaitTrackInfo();
            String nl = System.getProperty("line.separator");
            // A live stream's title is Live, then a blank line, then the song from the status
            // page.
            assertEquals("Live" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 12" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            // The artist view is GONE for a live stream.
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        open();
        // The latch stays closed until the cancellation has been checked.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = remoteAndLive("<HTML><body>5,1,12,100,4,128,Band - Song</body></html>", release);
        try {
            contextItem(screen, 6, 1);
            // The task is kept so that it can be checked after the screen clears loadTask.
            MetadataLoadTask task = (MetadataLoadTask) screen.loadTask;
            assertNotNull(task);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // The cancel clears the screen's reference and cancels the task.
            assertNull(screen.loadTask);
            assertTrue(task.isCancelled());
            // After the release the test waits until the task has finished; the cancelled task
            // still must not show the track info dialog.
            release.countDown();
            waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED, ScreenTestSupport::idle);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        mountMediaStore();
        open();
        int[] groups = { 1, 2, 3 };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < 3; i++) {
            // Row 1 is used this time, so every group inserts the evening tone.
            assertTrue(contextItem(screen, groups[i], 1));
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // Running the service's handler synchronously lets the insert and the default URI be
            // checked right away.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertEquals("Evening Tone", MediaStoreStandIn.inserted.getAsString("title"));
            assertEquals(MediaStoreStandIn.added,
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void refusesWhatCannotBeDone() throws Exception {
        open();
        // Storage is not mounted yet, so the ringtone is refused.
        contextItem(screen, 1, 1);
        assertEquals("No external storage: can't set the ringtone", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 7 lies past the end of the two-row list.
        contextItem(screen, 3, 7);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // An empty page is enough because only the playlist is needed, so the server is stopped at
        // once; row 1 is then the live stream.
        remoteAndLive("", new CountDownLatch(0)).stop(0);
        contextItem(screen, 2, 1);
        assertEquals("A live stream can't be set as notification sound", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts started a service.
        assertNull(shadowOf(app).getNextStartedService());
        screen.playlist = null;
        // With no playlist, the next button reports that there is none.
        click(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheActionBarAndTheContextMenu() {
        open();
        // The action bar shares the current track, and the context menu shares row 1.
        menu(screen, R.id.share);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(screen, 4, 1);
        assertEquals("Listening to Evening Tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuShowsTheAboutDialog() {
        open();
        menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerWithProgressShownThenHidden() {
        Bundle saved = new Bundle();
        // This saved flag gives the screen its refresh action.
        saved.putBoolean("NeedRefreshAction", true);
        open(saved);
        menu(screen, R.id.refresh);
        // While the expansion runs, the refresh item carries an action view as its progress
        // indicator.
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        Intent expand = shadowOf(app).getNextStartedService();
        assertEquals("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.action.EXPAND", expand.getAction());
        // The manager's handler runs synchronously, and pump hands its result to the screen, which
        // drops the indicator.
        Robolectric.buildService(Audio117128_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        pump();
        assertNull(options.findItem(R.id.refresh).getActionView());
        assertEquals(2, screen.playlist.size());
        // After the refresh the screen and the service hold the same playlist.
        assertTrue(screen.playlist.isSamePlaylist(service.getPlaylist()));
    }

    @Test
    @Config(qualifiers = "h200dp") // one row shows at a time
    public void listPositionIsSavedAndRestored() {
        open();
        // With one row per screen, selecting row 1 makes it the first visible row.
        screen.getListView().setSelectionFromTop(1, 0);
        shadowOf(Looper.getMainLooper()).idle();
        close(controller);
        // Closing saves listIndex; the -1 default would show that nothing was saved.
        assertEquals(1, app.getSharedPreferences("Audio117128", 0).getInt("listIndex", -1));
        open();
        // The reopened screen scrolls back to the saved row.
        assertEquals(1, screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void stoppedBeforeTheAudioServiceConnectsItStillUnbinds() {
        open(null);
        // The helper restarts the screen before the audio service connects, and no binding may be
        // left behind.
        assertFalse(bindingLeftAfterAQuickRestart(controller));
    }
}
