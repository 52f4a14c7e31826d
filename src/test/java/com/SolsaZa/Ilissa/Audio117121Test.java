/*
 * Drives the Audio117121 screen end to end under Robolectric: the list of shipped tracks, playback
 * controls, shuffle and repeat, track info for bundled, remote and live tracks, ringtone setting,
 * sharing, refresh through the playlist manager, and restoring the list position. Started services
 * are not run by the framework; pump hands each started intent to the real AudioService or to a
 * playlist manager built once per test, or sets it aside for the test to run itself. Local HTTP
 * servers serve Shoutcast status pages, and a shared latch lets a test hold a server's answer
 * until it chooses to release it.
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
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;

import com.sun.net.httpserver.HttpServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The Audio117121 screen's jobs, each run from the dashboard tap. */
@RunWith(RobolectricTestRunner.class)
public class Audio117121Test extends ScreenTestSupport {
    /**
     * The playlist id and asset folder of the screen's shipped tracks; give reuses it, so a saved
     * playlist keeps the same id.
     */
    static final String FOLDER = "Audio117121/playlist_572723_605300_117121";
    static final String MANAGER = "com.SolsaZa.Ilissa.Audio117121.PlaylistManager.action.";
    /**
     * Extra naming the file that the manager saves to and loads from.
     */
    static final String FILENAME = "com.SolsaZa.Ilissa.PlaylistManager.extra.FILENAME";

    private final List<HttpServer> servers = new ArrayList<>();
    /**
     * Servers started with hold wait on this latch; stopServers counts it down before stopping
     * them, so no request stays blocked after a test.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Intents for other services, such as SetRingtoneService, which the tests take out and run
     * themselves.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private Audio117121_PlaylistManager manager;
    private ActivityController<Audio117121> controller;
    private Audio117121 screen;

    @Before
    public void setUp() {
        // Every media source reports a 120000 ms duration with no preparation delay, so the
        // screen's total time reads 2:00 (120 s is 2 min 0 s).
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        // Only create runs here; pump and give then call the manager's onHandleIntent on the test
        // thread.
        manager = Robolectric.buildService(Audio117121_PlaylistManager.class).create().get();
    }

    @After
    public void stopServers() {
        release.countDown();
        for (HttpServer server : servers) server.stop(0);
    }

    private Audio117121 open(Bundle saved) {
        // Opens the screen as dashboard entry 0, with the saved state if one is given, and runs
        // whatever services it started.
        controller = tapDashboardEntry(0, Audio117121.class, saved);
        screen = controller.get();
        pump();
        return screen;
    }

    /** The host's part: hands the started services' intents to the services. */
    @Override
    void pump() {
        idle();
        // Each handled intent is followed by idle, so services started in reaction to it are
        // picked up by the same loop until none are left.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            String name = i.getComponent().getClassName();
            // AudioService gets onStartCommand with start id 1, the way the framework delivers a
            // first start.
            if (name.equals(AudioService.class.getName())) service.onStartCommand(i, 0, 1);
            else if (name.equals(Audio117121_PlaylistManager.class.getName())) manager.onHandleIntent(i);
            else otherServices.add(i);
        }
    }

    /** Gives the screen a playlist through its manager's real SAVE and LOAD answers. */
    private void give(AudioItem... items) {
        Audio117121_PlaylistManager.setCurrentPlaylist(
                new Playlist(FOLDER, "Audio117121", "", Arrays.asList(items), 0, ExpandMode.NONE));
        // SAVE writes the playlist set above to the file, LOAD reads it back with a max age of 0
        // ms, and pump then delivers the manager's answer to the screen.
        manager.onHandleIntent(new Intent(MANAGER + "SAVE").putExtra(FILENAME, "Audio117121_playlist.json"));
        manager.onHandleIntent(new Intent(MANAGER + "LOAD").putExtra(FILENAME, "Audio117121_playlist.json")
                .putExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L));
        pump();
        // The screen's list must show exactly the given tracks.
        assertEquals(items.length, screen.getListAdapter().getCount());
    }

    /** Serves a Shoutcast status page as /7.html; answers the stream URL on that server. */
    private String serve(String page, boolean hold) throws Exception {
        // Without hold, the server gets a latch already at zero, whose await returns at once.
        HttpServer server = statusServer(page, hold ? release : new CountDownLatch(0));
        servers.add(server);
        // The returned URL is on the same server address as the status page, with the path
        // /;stream.mp3.
        return address(server) + "/;stream.mp3";
    }

    /** Shows the track info of the given position and waits for the info dialog. */
    private Dialog trackInfo(int position) throws InterruptedException {
        // Context menu group 6 is track info.
        assertTrue(contextItem(screen, 6, position));
        // The info dialog opens only after a background load, so the test keeps pumping until the
        // screen reports it showing.
        assertTrue(waitFor(() -> screen.showingTrackInfo, this::pump));
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void listShowsTheShippedTracksAndATapPlaysOneWithSeekBarAndTimes() {
        open(null);
        ListView list = screen.getListView();
        // Two tracks ship with the screen.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Morning Tone", ((AudioItem) list.getAdapter().getItem(0)).getTitle());
        assertEquals("Evening Tone", ((AudioItem) list.getAdapter().getItem(1)).getTitle());

        // Tapping position 1 plays the second track.
        list.performItemClick(null, 1, 1);
        pump();
        assertTrue(service.isPlaying());
        assertEquals("Evening Tone", service.getCurrentItem().getTitle());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        assertEquals("2:00", text(screen, R.id.time_total));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The seek bar's range is the track's duration in milliseconds.
        assertEquals(120000, seekBar.getMax());
        // While a track plays, the pause button shows and the play button is hidden.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());

        // After 3.1 s of main-looper time the current time reads 0:03, since 3100 ms gives 3 whole
        // seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertEquals("0:03", text(screen, R.id.time_current));
        assertTrue(seekBar.getProgress() >= 3000);

        // seeking with the bar moves the player
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        pump();
        assertEquals(60000, service.getPosition());
        assertEquals("1:00", text(screen, R.id.time_current));
    }

    @Test
    public void playPausePreviousNextButtonsAndStopFromTheMenu() {
        open(null);
        assertTrue(service.isPlaying()); // a fresh screen starts its first track
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        // In sequential order, next moves from the first track to the second, and prev moves back
        // again.
        click(screen, R.id.next);
        assertEquals("Evening Tone", service.getCurrentItem().getTitle());
        assertEquals("Evening Tone", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        // After stop the title view is emptied and the play button shows again.
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatByIndicatorAndMenuAreRememberedWhenReopened() {
        open(null);
        click(screen, R.id.indicator_shuffle_box);
        // One tap on the shuffle indicator turns shuffle on and toasts it.
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        click(screen, R.id.indicator_repeat_box);
        // Two taps on the repeat indicator end on ALL_TRACKS.
        click(screen, R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        // The menu then sets shuffle off and repeat to one track; these are the values the
        // reopened screen must show.
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.repeat_mode_single));
        // Destroying the screen and opening a new one checks that the modes outlive it.
        controller.pause().stop().destroy();

        open(null);
        assertEquals(PlayOrder.SEQUENTIAL, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The indicators show the restored modes through the drawables they were created from.
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        assertEquals(R.drawable.ic_indicator_shuffle_off, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        DataSource source = assetSource(FOLDER + "/evening_tone.wav");
        // The tags are attached to the asset's data source, and the album is left unset, so the
        // album view must be hidden.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ilissa");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        open(null);
        Dialog info = trackInfo(1);
        assertEquals("Evening Tone", text(info, R.id.title_text));
        assertEquals("Ilissa", text(info, R.id.artist_text));
        assertEquals("2013", text(info, R.id.year_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        // The description comes from the playlist, not from the tags.
        assertEquals("A short low tone", text(info, R.id.description_text));
        // A bundled track leaves no metadata loader behind once its info is shown.
        assertNull(screen.metadataLoader);
    }

    @Test
    public void trackInfoOfARemoteTrackAndOfALiveStream() throws Exception {
        String remote = "http://127.0.0.1:9/remote.mp3"; // the host's retriever answers for it
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(remote, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Remote Band");
        // A Shoutcast 7.html body; the checks below expect 5 listeners, 4 unique listeners, a
        // bitrate of 128 and "Band - Song" as the current song.
        String live = serve("<HTML><body>5,1,12,100,4,128,Band - Song</body></html>", false);
        open(null);
        // Position 0 is a remote file and position 1 is a live stream.
        give(new AudioItem("Remote", remote, "", TrackType.AUDIO),
                new AudioItem("Radio", live, "Live", TrackType.LIVE_STREAM));

        Dialog first = trackInfo(0);
        assertEquals("Remote Band", text(first, R.id.artist_text));
        ((AlertDialog) first).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        pump();
        assertFalse(screen.showingTrackInfo);
        screen.removeDialog(2); // the host's showDialog prepares a dialog only when it creates it
        Dialog info = trackInfo(1);
        // A live stream's title line is the track title, then a blank line, then the current song.
        assertEquals("Radio\n\nBand - Song", text(info, R.id.title_text));
        String status = text(info, R.id.shoutcast_text);
        assertTrue(status, status.startsWith("Stream is online\nListeners: 5 (4 unique)\n"));
        assertTrue(status, status.contains("128"));
    }

    @Test
    public void cancellingTheProgressDialogStopsTheTrackInfoLoader() throws Exception {
        // Held: the status server does not answer until release is counted down, so the loader is
        // still running when the progress dialog is cancelled.
        String live = serve("<HTML><body>5,1,12,100,4,128,Late</body></html>", true);
        open(null);
        give(new AudioItem("Radio", live, "", TrackType.LIVE_STREAM));
        assertTrue(contextItem(screen, 6, 0));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Kept here so the loader can still be checked after the screen drops it.
        LoadTask loader = screen.metadataLoader;
        // Cancelling the progress dialog must cancel the loader and clear the screen's reference
        // to it.
        progress.cancel();
        pump();
        assertNull(screen.metadataLoader);
        assertTrue(((android.os.AsyncTask<?, ?, ?>) loader).isCancelled());
        // The server is then allowed to answer the cancelled loader, and the wait shows that its
        // late result opens no dialog.
        release.countDown();
        Thread.sleep(300);
        pump();
        assertFalse(screen.showingTrackInfo);
        assertFalse(progress.isShowing());
    }

    @Test
    public void setsRingtoneNotificationAndAlarmSound() {
        mountMediaStore();
        open(null);
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        // Groups 1, 2 and 3 set the ringtone, notification and alarm sound, in that order; each
        // starts SetRingtoneService, whose intent pump has set aside.
        for (int group = 1; group <= 3; group++) {
            assertTrue(contextItem(screen, group, 0));
            Intent intent = otherServices.remove(0);
            assertEquals(types[group - 1], intent.getIntExtra("com.SolsaZa.Ilissa.SetRingtoneService.RINGTONE_TYPE", -1));
            // The set-aside intent is run on a freshly built service; afterwards the system
            // default for that type must be the entry the media store reported as added.
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertEquals(MediaStoreStandIn.added,
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[group - 1]));
        }
    }

    @Test
    public void setSoundRefusesALiveStreamAMissingItemAndNoPlaylist() throws Exception {
        // With storage mounted, each refusal below comes from the item or playlist checks.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open(null);
        give(new AudioItem("Radio", serve("", false), "", TrackType.LIVE_STREAM));
        // Group 3, the alarm sound, is refused by a toast for a live stream.
        contextItem(screen, 3, 0);
        assertEquals("A live stream can't be set as " + screen.getString(R.string.alarm_sound),
                ShadowToast.getTextOfLatestToast());
        // Position 4 lies past the end of the one-track list.
        contextItem(screen, 2, 4);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        // With no playlist, every sound request is refused.
        screen.playlist = null;
        contextItem(screen, 1, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        // None of the refused requests started a service.
        assertTrue(otherServices.isEmpty());
    }

    @Test
    public void sharesFromTheActionBarAndTheContextMenuAndShowsTheAboutDialog() {
        open(null);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.share));
        Intent shared = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        // Sharing from the action bar names the current track, which is the first one because a
        // fresh screen plays it.
        assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        // Context group 4 shares the track at the given position.
        assertTrue(contextItem(screen, 4, 1));
        assertEquals("Listening to Evening Tone",
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(shadowOf(screen).clickMenuItem(R.id.about));
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("Version 1.0", text(about, R.id.app_version));
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerShowingThenHidingProgress() throws Exception {
        Bundle saved = new Bundle();
        // This saved flag makes the screen offer the refresh item.
        saved.putBoolean("NeedRefreshAction", true);
        open(saved);
        // the platform's own menu, as the action bar would create it
        Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        assertTrue(screen.onCreateOptionsMenu(menu));
        android.view.MenuItem refresh = menu.findItem(R.id.refresh);
        assertNotNull(refresh);
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // While the manager works, refresh shows an action view as its progress indicator; pump
        // runs the job, and the view is then removed.
        assertNotNull(refresh.getActionView());
        Playlist before = screen.playlist;
        pump();
        assertNull(refresh.getActionView());
        // Refresh replaces the playlist with a new object, and the manager's status ends as SAVED.
        assertTrue(screen.playlist != before);
        assertEquals(2, screen.getListAdapter().getCount());
        assertEquals(PlaylistState.SAVED, Audio117121_PlaylistManager.readStatus(screen));

        // a failed expansion (the manager has no playlist to expand) hides the indicator too
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertNotNull(refresh.getActionView());
        // The intent is taken before pump so the manager's playlist can be cleared first; with no
        // current playlist the expansion fails.
        Intent expand = shadowOf(app).getNextStartedService();
        Audio117121_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(expand);
        pump();
        assertNull(refresh.getActionView());
        assertEquals(PlaylistState.ERROR_EXPANDING, Audio117121_PlaylistManager.readStatus(screen));
    }

    @Test
    public void theSavedListPositionIsRestored() {
        AudioItem[] many = new AudioItem[40];
        for (int i = 0; i < many.length; i++) {
            // Forty tracks give the list room to be scrolled down to position 25.
            many[i] = new AudioItem("Track " + i, "http://127.0.0.1:9/" + i + ".mp3", "", TrackType.AUDIO);
        }
        open(null);
        give(many);
        screen.getListView().setSelection(25);
        // Idling lets the selection take effect before the screen is destroyed.
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().stop().destroy();

        open(null);
        give(many);
        shadowOf(Looper.getMainLooper()).idle();
        // Reopened with the same list, the screen shows row 25 as its first visible row again.
        assertEquals(25, screen.getListView().getFirstVisiblePosition());
    }

    @Test
    public void stoppedBeforeTheAudioServiceConnectsItStillUnbinds() {
        open(null);
        // The helper's answer must be false: no service binding may remain after the screen is
        // stopped this quickly.
        assertFalse(bindingLeftAfterAQuickRestart(controller));
    }
}
