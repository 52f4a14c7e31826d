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
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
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

@RunWith(RobolectricTestRunner.class)
public class Audio117122Test extends ScreenTestSupport {
    static final String FOLDER = "Audio117122/playlist_572723_605300_117122";

    ActivityController<Audio117122> controller;
    Audio117122 screen;

    @Before
    public void setUp() throws Exception {
        // Every tone reports 95000 ms, shown as 1:35.
        registerTones(FOLDER, 95000);
    }

    private void open(Bundle saved) {
        controller = tapDashboardEntry(1, Audio117122.class, saved);
        screen = controller.get();
        // The menu is built before pumping so menu() and options find their items.
        createOptionsMenu(screen);
        pump();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Waits for the track info dialog while its loader runs in the background. */
    private Dialog awaitTrackInfo() throws Exception {
        assertTrue(waitFor(() -> screen.showingTrackInfo, ScreenTestSupport::idle));
        return ShadowDialog.getLatestDialog();
    }

    /** Gives the screen a remote track and a live stream whose Shoutcast page a loopback server serves. */
    private HttpServer remoteAndLive(String page, CountDownLatch release) throws Exception {
        HttpServer server = statusServer(page, release);
        // Item 0 is a remote track, item 1 a live stream on this server.
        screen.playlist = remoteAndLive(FOLDER, Audio117122.class, server);
        return server;
    }

    @Test
    public void listsTheShippedTracksAndATapPlaysOneWithTitleSeekBarAndTimes() {
        open(null);
        assertEquals(2, screen.getListView().getAdapter().getCount());
        assertEquals("Evening Tone", ((AudioItem) screen.getListView().getAdapter().getItem(1)).getTitle());
        // a fresh screen starts its first track once the service is bound
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        screen.getListView().performItemClick(null, 1, 1);
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().getTitle());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(95000, seekBar.getMax());
        assertEquals("1:35", text(screen, R.id.time_total));
        // 2000 ms of playback reads as 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void buttonsAndOptionsMenuStopDriveTheServiceAndSeekingMovesIt() {
        open(null);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // the paused time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // Resuming shows the time again.
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(screen, R.id.next);
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // 61000 ms reads as 1:01.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        pump();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(screen, R.id.time_current));

        menu(screen, R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        // Stopping resets the time to 0:00.
        assertEquals("0:00", text(screen, R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorsAndMenuAreRememberedWhenTheScreenOpensAgain() {
        open(null);
        click(screen, R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        click(screen, R.id.indicator_repeat_box);
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(screen, R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        close(controller);

        open(null);
        // Shuffle left on by the indicator is remembered as well.
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(screen, R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.getPlaylistMode());
        // From ONE_TRACK one tap gives ALL_TRACKS.
        click(screen, R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, screen.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource evening = assetSource(FOLDER + "/evening_tone.wav");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ilissa");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        open(null);
        contextItem(screen, 6, 1);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Ilissa", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2013", text(dialog, R.id.year_text));
        assertEquals("A short low tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        // Loader and pending item are cleared once the dialog is up.
        assertNull(screen.loadTask);
        assertNull(screen.pendingItem);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);

        // a bundled file that isn't there: the dialog shows what the playlist knows of it
        screen.removeDialog(2);
        // missing.wav is not shipped, so the dialog falls back to the playlist's fields and starts
        // no loader.
        screen.playlist = new Playlist(FOLDER, Audio117122.class.getName(), "", Arrays.asList(
                new AudioItem("Missing", "missing.wav", "Not shipped", TrackType.AUDIO)), 0, ExpandMode.NONE);
        contextItem(screen, 6, 0);
        dialog = awaitTrackInfo();
        assertEquals("Missing", text(dialog, R.id.title_text));
        assertEquals("Not shipped", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        assertNull(screen.loadTask);
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStream() throws Exception {
        open(null);
        HttpServer server = remoteAndLive("<HTML><body>5,1,12,100,4,128,Band - Song</body></html>", new CountDownLatch(0));
        try {
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(screen.playlist.getUri(0),
                    new HashMap<String, String>()), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote");
            contextItem(screen, 6, 0);
            AlertDialog remote = (AlertDialog) awaitTrackInfo();
            assertEquals("Remote", text(remote, R.id.artist_text));
            remote.getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it each time)
            screen.removeDialog(2);

            contextItem(screen, 6, 1);
            Dialog dialog = awaitTrackInfo();
            // The status text joins its lines with the platform separator.
            String nl = System.getProperty("line.separator");
            assertEquals("Live" + nl + nl + "Band - Song", text(dialog, R.id.title_text));
            assertEquals("Stream is online" + nl + "Listeners: 5 (4 unique)" + nl + "Peak listeners: 12" + nl
                    + "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aStreamWithoutStatusPageIsRememberedAndNotAskedAgain() throws Exception {
        open(null);
        HttpServer server = remoteAndLive("no status here", new CountDownLatch(0));
        try {
            contextItem(screen, 6, 1);
            Dialog dialog = awaitTrackInfo();
            assertEquals("Live", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            // The stream's URI is kept when its page holds no status.
            assertEquals(screen.playlist.getUri(1), screen.lastBadHtml);
            // Reset by hand so the wait below sees the second dialog.
            screen.showingTrackInfo = false;
            screen.removeDialog(2);
            contextItem(screen, 6, 1);
            // A remembered URI starts no loader; the dialog appears at once.
            assertNull(screen.loadTask);
            awaitTrackInfo();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheLoader() throws Exception {
        open(null);
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = remoteAndLive("<HTML><body>5,1,12,100,4,128,Band - Song</body></html>", release);
        try {
            contextItem(screen, 6, 1);
            // Taken before cancelling, since the screen drops its reference.
            MetadataLoadTask task = (MetadataLoadTask) screen.loadTask;
            assertNotNull(task);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(screen.loadTask);
            assertNull(screen.pendingItem);
            assertTrue(task.isCancelled());
            // Lets the cancelled task finish; its result must not show the dialog.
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
        open(null);
        int[] groups = { 1, 2, 3 };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < 3; i++) {
            assertTrue(contextItem(screen, groups[i], 0));
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            // The inserted entry takes its title from the item.
            assertEquals("Morning Tone", MediaStoreStandIn.inserted.getAsString("title"));
            assertEquals(MediaStoreStandIn.added,
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void refusesWhatCannotBeDone() throws Exception {
        open(null);
        // Storage is not mounted at this point, so setting a sound is refused.
        contextItem(screen, 2, 1);
        assertEquals("No external storage: can't set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Position 7 is outside the two-item list.
        contextItem(screen, 3, 7);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // Only the playlist is needed; the server is stopped before any request.
        remoteAndLive("", new CountDownLatch(0)).stop(0);
        contextItem(screen, 1, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        // None of these refusals may start a service.
        assertNull(shadowOf(app).getNextStartedService());
        screen.playlist = null;
        contextItem(screen, 4, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // Next with no playlist refuses the same way.
        click(screen, R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheActionBarAndTheContextMenu() {
        open(null);
        menu(screen, R.id.share);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(screen, 4, 1);
        assertEquals("Listening to Evening Tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuShowsTheAboutDialog() {
        open(null);
        menu(screen, R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerWithProgressShownThenHidden() {
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        open(saved);
        menu(screen, R.id.refresh);
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        Intent expand = shadowOf(app).getNextStartedService();
        // The action must carry this screen's own prefix for its manager.
        assertEquals("com.SolsaZa.Ilissa.Audio117122.PlaylistManager.action.EXPAND", expand.getAction());
        Robolectric.buildService(Audio117122_PlaylistManager.class, expand).create().get().onHandleIntent(expand);
        pump();
        assertNull(options.findItem(R.id.refresh).getActionView());
        assertEquals(2, screen.playlist.size());
        assertTrue(screen.playlist.isSamePlaylist(service.getPlaylist()));
    }

    @Test
    public void listPositionIsSavedAndRestored() {
        open(null);
        screen.getListView().setSelectionFromTop(1, 0);
        close(controller);
        // currentTrack stores the playing track (index 0), not the scrolled position.
        assertEquals(0, app.getSharedPreferences("Audio117122", 0).getInt("currentTrack", -1));
        open(null);
        // The list opens at the stored listIndex.
        assertEquals(app.getSharedPreferences("Audio117122", 0).getInt("listIndex", -1),
                screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void stoppedBeforeTheAudioServiceConnectsItStillUnbinds() {
        open(null);
        assertFalse(bindingLeftAfterAQuickRestart(controller));
    }
}
