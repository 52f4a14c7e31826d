package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio117122Test {
    static final String FOLDER = "Audio117122/playlist_572723_605300_117122";

    Application app;
    AudioService service;
    ActivityController<Audio117122> controller;
    Audio117122 screen;
    MenuBuilder options;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : new String[] { "morning_tone.wav", "evening_tone.wav" }) {
            AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/" + file);
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo(95000, 0));
            afd.close();
        }
        service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service.onBind(null));
    }

    /** Opens the screen as the app does: a tap on its dashboard entry. */
    private void open(Bundle saved) {
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        dashboard.getListView().performItemClick(null, 1, 1);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio117122.class.getName(), started.getComponent().getClassName());
        controller = Robolectric.buildActivity(Audio117122.class, started);
        controller = saved == null ? controller.setup() : controller.setup(saved);
        screen = controller.get();
        options = new MenuBuilder(screen);
        screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, options);
        pump();
    }

    /** Runs the main looper and hands the audio service the intents the screen started. */
    private void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent i; (i = shadowOf(app).peekNextStartedService()) != null; ) {
            if (!AudioService.class.getName().equals(i.getComponent().getClassName())) return;
            shadowOf(app).getNextStartedService();
            service.onStartCommand(i, 0, 1);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void close() {
        controller.pause().stop().destroy();
        pump();
    }

    private void menu(int id) {
        MenuItem item = options.findItem(id);
        screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
        pump();
    }

    private boolean contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        boolean handled = screen.onContextItemSelected(item);
        pump();
        return handled;
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    /** Waits for the track info dialog while its loader runs in the background. */
    private Dialog awaitTrackInfo() throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!screen.showingTrackInfo && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(screen.showingTrackInfo);
        return ShadowDialog.getLatestDialog();
    }

    /** Gives the screen a remote track and a live stream whose Shoutcast page a loopback server serves. */
    private HttpServer remoteAndLive(String page, CountDownLatch release) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                release.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        screen.playlist = new Playlist(FOLDER, Audio117122.class.getName(), "", Arrays.asList(
                new AudioItem("Remote", base + "/remote.mp3", "A remote file", TrackType.AUDIO),
                new AudioItem("Live", base + "/;stream.mp3", "A live stream", TrackType.LIVE_STREAM)),
                0, ExpandMode.NONE);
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
        assertEquals("Evening Tone", text(R.id.track_title));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(95000, seekBar.getMax());
        assertEquals("1:35", text(R.id.time_total));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals("0:02", text(R.id.time_current));
        assertTrue(seekBar.getProgress() >= 2000);
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void buttonsAndOptionsMenuStopDriveTheServiceAndSeekingMovesIt() {
        open(null);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // the paused time blinks
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(View.VISIBLE, visibility(R.id.time_current));
        click(R.id.next);
        assertEquals("Evening Tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Morning Tone", service.getCurrentItem().getTitle());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61000, true);
        pump();
        assertEquals(61000, service.getPosition());
        assertEquals("1:01", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByIndicatorsAndMenuAreRememberedWhenTheScreenOpensAgain() {
        open(null);
        click(R.id.indicator_shuffle_box);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(PlayOrder.SHUFFLE, service.getPlaylist().getPlayOrder());
        click(R.id.indicator_repeat_box);
        click(R.id.indicator_repeat_box);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(RepeatMode.ALL_TRACKS, service.getRepeatMode());
        menu(R.id.repeat_mode_single);
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        close();

        open(null);
        assertEquals(PlayOrder.SHUFFLE, screen.playlist.getPlayOrder());
        assertEquals(RepeatMode.ONE_TRACK, screen.playlist.getRepeatMode());
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_indicator_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        menu(R.id.shuffle_mode_off);
        assertEquals(PlayOrder.SEQUENTIAL, screen.getPlaylistMode());
        click(R.id.indicator_repeat_box);
        assertEquals(RepeatMode.ALL_TRACKS, screen.getRepeatMode());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTags() throws Exception {
        AssetFileDescriptor afd = app.getAssets().openFd(FOLDER + "/evening_tone.wav");
        DataSource evening = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ilissa");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(evening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2013");
        open(null);
        contextItem(6, 1);
        Dialog dialog = awaitTrackInfo();
        assertEquals("Evening Tone", text(dialog, R.id.title_text));
        assertEquals("Ilissa", text(dialog, R.id.artist_text));
        assertEquals("Tones", text(dialog, R.id.album_text));
        assertEquals("2013", text(dialog, R.id.year_text));
        assertEquals("A short low tone", text(dialog, R.id.description_text));
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        assertNull(screen.loadTask);
        assertNull(screen.pendingItem);
        ((AlertDialog) dialog).getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);

        // a bundled file that isn't there: the dialog shows what the playlist knows of it
        screen.removeDialog(2);
        screen.playlist = new Playlist(FOLDER, Audio117122.class.getName(), "", Arrays.asList(
                new AudioItem("Missing", "missing.wav", "Not shipped", TrackType.AUDIO)), 0, ExpandMode.NONE);
        contextItem(6, 0);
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
            contextItem(6, 0);
            AlertDialog remote = (AlertDialog) awaitTrackInfo();
            assertEquals("Remote", text(remote, R.id.artist_text));
            remote.getButton(Dialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // Robolectric's showDialog prepares a dialog only when it creates it (Android prepares it each time)
            screen.removeDialog(2);

            contextItem(6, 1);
            Dialog dialog = awaitTrackInfo();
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
            contextItem(6, 1);
            Dialog dialog = awaitTrackInfo();
            assertEquals("Live", text(dialog, R.id.title_text));
            assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
            assertEquals(screen.playlist.getUri(1), screen.lastHtml);
            screen.showingTrackInfo = false;
            screen.removeDialog(2);
            contextItem(6, 1);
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
            contextItem(6, 1);
            MetadataLoadTask task = (MetadataLoadTask) screen.loadTask;
            assertNotNull(task);
            ShadowDialog.getLatestDialog().cancel();
            shadowOf(Looper.getMainLooper()).idle();
            assertNull(screen.loadTask);
            assertNull(screen.pendingItem);
            assertTrue(task.isCancelled());
            release.countDown();
            long end = System.currentTimeMillis() + 10000;
            while (task.getStatus() != AsyncTask.Status.FINISHED && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(screen.showingTrackInfo);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationAndAlarmSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create("media");
        open(null);
        int[] groups = { 1, 2, 3 };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        for (int i = 0; i < 3; i++) {
            assertTrue(contextItem(groups[i], 0));
            Intent intent = shadowOf(app).getNextStartedService();
            assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
            Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
            assertEquals("Morning Tone", SetRingtoneServiceTest.MediaStoreStandIn.inserted.getAsString("title"));
            assertEquals(SetRingtoneServiceTest.MediaStoreStandIn.added,
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test
    public void refusesWhatCannotBeDone() throws Exception {
        open(null);
        contextItem(2, 1);
        assertEquals("No external storage: can't set the notification sound", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        contextItem(3, 7);
        assertEquals("Could not get the selected item", ShadowToast.getTextOfLatestToast());
        remoteAndLive("", new CountDownLatch(0)).stop(0);
        contextItem(1, 1);
        assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
        screen.playlist = null;
        contextItem(4, 0);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        click(R.id.next);
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesFromTheActionBarAndTheContextMenu() {
        open(null);
        menu(R.id.share);
        Intent shared = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals("Listening to Morning Tone", shared.getStringExtra(Intent.EXTRA_TEXT));
        contextItem(4, 1);
        assertEquals("Listening to Evening Tone", shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void optionsMenuShowsTheAboutDialog() {
        open(null);
        menu(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void refreshExpandsThePlaylistThroughItsManagerWithProgressShownThenHidden() {
        Bundle saved = new Bundle();
        saved.putBoolean("NeedRefreshAction", true);
        open(saved);
        menu(R.id.refresh);
        assertNotNull(options.findItem(R.id.refresh).getActionView());
        Intent expand = shadowOf(app).getNextStartedService();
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
        close();
        assertEquals(0, app.getSharedPreferences("Audio117122", 0).getInt("currentTrack", -1));
        open(null);
        assertEquals(app.getSharedPreferences("Audio117122", 0).getInt("listIndex", -1),
                screen.getListView().getFirstVisiblePosition());
    }
}
