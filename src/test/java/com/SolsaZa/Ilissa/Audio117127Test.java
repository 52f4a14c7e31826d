/*
 * Robolectric tests that open the Audio117127 screen through a dashboard tap and check it against
 * the bound AudioService. They cover the list and playback controls, shuffle and repeat memory,
 * track info for bundled, remote and live items, ringtone setting, sharing, playlist refresh and
 * the saved list position. Each test calls open first, which stores the controller and activity in
 * fields, builds the options menu and pumps pending work, so that click, menu and contextItem act
 * on that screen. The remote and live helper replaces the screen's playlist and returns a loopback
 * HTTP server that the caller stops in a finally block. Context menu groups 1, 2 and 3 set the
 * ringtone, notification and alarm sound, 4 shares and 6 shows track info, with the row as the
 * second argument.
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
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio117127 screen, opened from the dashboard, with a Robolectric-built AudioService bound to it. */
@RunWith(RobolectricTestRunner.class)
public class Audio117127Test extends ScreenTestSupport {
    /**
     * Asset folder of the two shipped tones; registerTones and assetSource both take paths under
     * it, so the evening tone's tags are keyed on FOLDER plus its file name.
     */
    static final String FOLDER = "Audio117127/playlist_572723_605300_117127";
    /**
     * The track info dialog joins its lines with the platform separator, so expected texts are
     * built with it rather than a literal newline.
     */
    static final String NL = System.getProperty("line.separator");

    /**
     * Set by open and replaced on every open, so a test that reopens the screen acts on the new
     * activity from then on.
     */
    ActivityController<Audio117127> controller;
    Audio117127 screen;

    @Before
    public void setUp() throws Exception {
        // 95000 ms is the tone length that later shows up as the seek bar maximum and as the total
        // time 1:35, since 95 s is 1 min 35 s.
        registerTones(FOLDER, 95000);
    }

    private void open() {
        open(null);
    }

    /**
     * saved is handed to the dashboard tap as the activity's saved state, and the refresh test
     * passes NeedRefreshAction there. The options menu is created here because menu and options
     * need it, and pump lets the first track start before any assertion.
     */
    private void open(Bundle saved) {
        controller = tapDashboardEntry(2, Audio117127.class, saved);
        screen = controller.get();
        createOptionsMenu(screen);
        pump();
    }

    /** Waits while a loader runs in the background, then returns the track info dialog. */
    private Dialog awaitTrackInfo() throws Exception {
        // waitFor checks showingTrackInfo and idles between checks, and the assertion fails if it
        // never turns true; only after that is the latest dialog the track info one.
        assertTrue(waitFor(() -> screen.showingTrackInfo, ScreenTestSupport::idle));
        return ShadowDialog.getLatestDialog();
    }

    /** Gives the screen a remote track and a live stream whose Shoutcast status page a loopback server serves. */
    private HttpServer remoteAndLive(CountDownLatch release) throws Exception {
        // The comma fields of this page are what the live stream's info shows: 9 listeners, 6
        // unique, peak 20, max 200 and 64 kbps, with Band - Song as the song.
        HttpServer server = statusServer("<HTML><body>9,1,20,200,6,64,Band - Song</body></html>", release);
        // Afterwards row 0 is the remote track and row 1 the live stream, as the track info tests
        // use them; the caller owns the returned server and must stop it.
        screen.playlist = remoteAndLive(FOLDER, Audio117127.class, server);
        return server;
    }

    @Test
    public void listsTheShippedTracksAndATapPlaysOneWithTitleSeekBarAndTimes() {
        open();
        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Evening Tone", ((AudioItem) list.getAdapter().getItem(1)).getTitle());
        assertEquals("Morning Tone", service.getCurrentItem().getTitle()); // the fresh screen starts its first track

        // Tapping row 1 moves playback from the first track to the evening tone and keeps it
        // playing.
        list.performItemClick(null, 1, 1);
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().getTitle());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(95000, seekBar.getMax());
        assertEquals("1:35", text(screen, R.id.time_total));
        // Four seconds of main looper time let the screen's periodic update run, so the elapsed
        // time reads 0:04 and the seek bar has advanced by at least 4000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals("0:04", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 4000);
        // While playing, only the pause button is offered; the play button is GONE rather than
        // INVISIBLE.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void buttonsMenuStopAndSeekingDriveTheService() {
        open();
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // paused: the elapsed time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // 600 ms into the pause the blink has hidden the elapsed time, as INVISIBLE and not GONE,
        // and pressing play makes it visible again.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        // next goes from the first to the second of the two tones and prev goes back, and both the
        // title view and the service follow.
        click(screen, R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true, as a drag would call it; 72000 ms
        // moves the service there and shows 1:12, since 72 s is 1 min 12 s.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 72000, true);
        pump();
        assertEquals(72000, service.getPosition());
        assertEquals("1:12", text(screen, R.id.time_current));

        // Stopping rewinds: the elapsed time returns to 0:00 and play is offered again.
        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void shuffleAndRepeatByIndicatorsAndMenuAreRememberedWhenTheScreenOpensAgain() {
        open();
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        // The service reports ALL_TRACKS only after two taps on the repeat indicator.
        click(screen, R.id.indicator_repeat_box);
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        // The activity is destroyed and a new one is opened, to show that the shuffle and repeat
        // choices outlive the screen.
        controller.pause().stop().destroy();

        open();
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        // After the reopen, the remembered order can still be switched back from the menu.
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.getShuffleMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource evening = assetSource(FOLDER + "/evening_tone.wav");
        // Tags are registered on the asset data source before the screen opens, so the loader
        // finds them when it reads the file.
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Solsa");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        open();
        contextItem(screen, 6, 1);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Solsa", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2014", text(dialog, R.id.year_text));
        // The description is not among the registered tags, so it comes from the playlist entry
        // for the tone.
        assertEquals("A short low tone", text(dialog, R.id.description_text));
        // A bundled file has no Shoutcast status, so that part of the dialog is hidden.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Once the dialog shows, no item is left waiting to be loaded.
        assertNull(screen.pendingItem);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        // Idling lets the dismissal run before the flag is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStream() throws Exception {
        open();
        // This latch is already at zero, unlike the closed latch the cancel test passes.
        HttpServer server = remoteAndLive(new CountDownLatch(0));
        try {
            // The remote tag is keyed on row 0's URI with an empty header map, which is the data
            // source the loader is expected to open for that row.
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(screen.playlist.getUri(0),
                    new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
            contextItem(screen, 6, 0);
            Dialog remote = awaitTrackInfo();
            assertEquals("Remote Band", text(remote, R.id.artist_text));
            ((AlertDialog) remote).getButton(Dialog.BUTTON_POSITIVE).performClick();
            screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

            contextItem(screen, 6, 1);
            Dialog dialog = awaitTrackInfo();
            // A live stream's title is Live, then a blank line, then the song from the status
            // page; the artist view is GONE for it.
            assertEquals("Live" + NL + NL + "Band - Song", text(dialog, R.id.title_text));
            assertEquals("Stream is online" + NL + "Listeners: 9 (6 unique)" + NL + "Peak listeners: 20" + NL
                    + "Max listeners: 200" + NL + "Bitrate: 64 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        } finally {
            // The server is stopped even when an assertion fails, so it does not outlive the test.
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        open();
        // This latch stays closed until the cancellation has been checked.
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = remoteAndLive(release);
        try {
            contextItem(screen, 6, 1);
            // The task is kept here so that its state can still be checked after the screen drops
            // its reference.
            MetadataLoadTask task = (MetadataLoadTask) screen.pendingInfoTask;
            assertNotNull(task);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            // Cancelling the progress dialog both clears the screen's reference and cancels the
            // task.
            assertNull(screen.pendingInfoTask);
            assertTrue(task.isCancelled());
            // After the release the test waits until the task has finished; even then the
            // cancelled task must not open the track info dialog.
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
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Groups 1 to 3 match the types array in order, and row 0 is the morning tone.
        for (int group = 1; group <= 3; group++) {
            assertTrue(contextItem(screen, group, 0));
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            // The service is built and its handler run synchronously, so the insert and the new
            // default URI can be checked straight away.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertEquals("Morning Tone", MediaStoreStandIn.inserted.getAsString("title"));
            assertEquals(MediaStoreStandIn.added,
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void refusesWhatCannotBeDone() throws Exception {
        open();
        // External storage is not mounted yet, so setting the alarm sound is refused.
        contextItem(screen, 3, 1);
        assertEquals("No external storage: can't set the alarm sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Row 5 lies past the end of the two-row list.
        contextItem(screen, 2, 5);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // Only the new playlist is needed here, so the server is stopped at once; row 1 is then
        // the live stream.
        remoteAndLive(new CountDownLatch(0)).stop(0);
        contextItem(screen, 1, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // None of the refused attempts started a service.
        assertNull(shadowOf(app).getNextStartedService());
        // With no playlist, both the context menu and the transport buttons report that there is
        // none.
        screen.playlist = null;
        contextItem(screen, 4, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        click(screen, R.id.prev);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheActionBarAndTheContextMenu() {
        open();
        // The action bar shares the current track, and the context menu shares the chosen row.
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
        assertEquals("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.action.EXPAND", expand.getAction());
        // The manager's handler runs synchronously, and pump delivers its result to the screen,
        // which drops the indicator and takes the expanded playlist.
        Robolectric.buildService(Audio117127_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        pump();
        assertNull(options.findItem(R.id.refresh).getActionView());
        assertEquals(2, screen.playlist.size());
        // The screen and the service end up on the same playlist.
        assertTrue(screen.playlist.matches(service.getPlaylist()));

        // a failed expansion (the manager has no playlist to expand) hides the indicator too
        menu(screen, R.id.refresh);
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        expand = shadowOf(app).getNextStartedService();
        Audio117127_PlaylistManager.setCurrentPlaylist(null);
        Robolectric.buildService(Audio117127_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        pump();
        assertNull(options.findItem(R.id.refresh).getActionView());
    }

    @Test
    public void listPositionIsSavedOnPauseAndRestoredWhenTheListIsFilledAgain() {
        open();
        // Forty rows give the list room to scroll down to row 10.
        AudioItem[] items = new AudioItem[40];
        for (int i = 0; i < items.length; i++) items[i] = new AudioItem("Track " + i, "t" + i + ".wav", "", TrackType.AUDIO);
        screen.playlist = new Playlist(FOLDER, Audio117127.class.getName(), "", Arrays.asList(items), 0, ExpandMode.NONE);
        ListView list = screen.getListView();
        screen.updateList(list);
        list.setSelectionFromTop(10, 0);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause();
        SharedPreferences prefs = app.getSharedPreferences("Audio117127", 0);
        // Pausing saves the first visible row under listIndex; the -1 default would show that
        // nothing was saved.
        assertEquals(10, prefs.getInt("listIndex", -1));
        controller.resume();
        list.setSelectionFromTop(0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Scrolling back to the top first, so the restore that follows can only come from the
        // saved index.
        assertEquals(0, list.getFirstVisiblePosition());
        // Refilling the list jumps back to the saved row 10.
        screen.updateList(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(10, list.getFirstVisiblePosition());
    }

    @Test
    public void stoppedBeforeTheAudioServiceConnectsItStillUnbinds() {
        open(null);
        // The helper restarts the screen before the audio service connects, and no binding may be
        // left behind.
        assertFalse(bindingLeftAfterAQuickRestart(controller));
    }
}
