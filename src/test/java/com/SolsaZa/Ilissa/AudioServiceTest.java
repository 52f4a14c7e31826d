/*
 * Drives AudioService playback under Robolectric by calling onStartCommand with action intents on
 * a prepared three-track playlist: two local tone files and an http source that one test makes
 * fail. After each command the main looper is idled. Assertions then read the latest
 * STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED and ERROR broadcasts the shadow
 * application recorded, together with the service's getters and the playlist's current index and
 * state. Track ends come from advancing the main looper's clock past the tone length, not from
 * real time.
 */
package com.SolsaZa.Ilissa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String FOLDER = "Audio117121/playlist_572723_605300_117121";

    Application app;
    AudioService service;
    Playlist playlist;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The 1000 passed here is the duration the play test expects from getDuration; the 1100 ms
        // idles in the repeat test sit just past it.
        ScreenTestSupport.registerTones(FOLDER, 1000);
        List<AudioItem> items = Arrays.asList(
                new AudioItem("Morning Tone", "morning_tone.wav", "", TrackType.AUDIO),
                new AudioItem("Evening Tone", "evening_tone.wav", "", TrackType.AUDIO),
                new AudioItem("Gone", "http://127.0.0.1:9/gone.mp3", "", TrackType.AUDIO));
        playlist = new Playlist(FOLDER, "Audio117121", "", items, 0, ExpandMode.NONE);
        service = Robolectric.buildService(AudioService.class).create().get();
        service.setPlaylist(playlist);
        service.preparePlaylist();
    }

    /**
     * Calls onStartCommand directly with start id 1 each time, then idles the main looper so the
     * broadcasts it posts are recorded before the caller asserts. Commands that pick no track pass
     * -1.
     */
    private void send(String action, int index) {
        Intent intent = new Intent(action, null, app, AudioService.class);
        intent.putExtra("com.SolsaZa.Ilissa.extra.TRACK_INDEX", index);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the last matching broadcast, or null if none was sent, in which case lastState
     * throws NullPointerException.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) found = intent;
        }
        return found;
    }

    private String lastState() {
        return lastBroadcast("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED").getStringExtra("com.SolsaZa.Ilissa.extra.STATE");
    }

    /**
     * Checks that the broadcast state, the service, the current item and the playlist index all
     * agree on one track.
     */
    private void assertPlaying(int index) {
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying());
        assertEquals(playlist.getItem(index), service.getCurrentItem());
        assertEquals(index, playlist.getCurrentIndex());
    }

    @Test
    public void playsPausesResumesSkipsAndStops() {
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        assertEquals(PlayerState.Playing, playlist.getPlayerState());
        assertEquals("Morning Tone", lastBroadcast("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .getStringExtra("com.SolsaZa.Ilissa.extra.NOW_PLAYING_TEXT"));
        assertEquals(1000, service.getDuration());

        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        // the play button on the paused track resumes it where it was
        service.seekTo(400);
        assertEquals(400, lastBroadcast("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED")
                .getIntExtra("com.SolsaZa.Ilissa.extra.SEEK_POSITION", -1));
        send(service.getPlayAction(), 0);
        assertPlaying(0);
        // Resuming keeps the 400 ms position instead of restarting from 0.
        assertEquals(400, service.getPosition());

        send(service.getNextAction(), -1);
        assertPlaying(1);
        send(service.getPreviousAction(), -1);
        assertPlaying(0);

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertFalse(service.isPrepared());
        // Stopping leaves the player unprepared, and the position then reads -1.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endOfTrackFollowsRepeatMode() {
        // With only two tracks, index 1 is the last, so its end decides between wrapping and
        // stopping.
        playlist = new Playlist(FOLDER, "Audio117121", "", Arrays.asList(playlist.getItem(0), playlist.getItem(1)),
                0, ExpandMode.NONE);
        service.setPlaylist(playlist);
        service.setRepeatMode(RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Advancing the clock 1100 ms passes the 1000 ms track end; with ALL_TRACKS the last track
        // wraps to index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertPlaying(0);

        service.setRepeatMode(RepeatMode.ONE_TRACK);
        // Track 0 ends again, and ONE_TRACK keeps it at 0 instead of moving on to 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertPlaying(0);

        service.setRepeatMode(RepeatMode.OFF);
        send(service.getPlayAction(), 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // With OFF, the end of the last track stops playback.
        assertEquals("Stopped", lastState());
        assertTrue(service.isStopped());
    }

    @Test
    public void playIfPausedResumesOnlyThatPausedTrack() {
        send(service.getPlayAction(), 0);
        send(service.getPauseAction(), -1);

        Intent other = new Intent("com.SolsaZa.Ilissa.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        other.putExtra("com.SolsaZa.Ilissa.extra.AUDIO_ITEM", playlist.getItem(1));
        // Item 1 is not the paused track, so the service stays paused.
        service.onStartCommand(other, 0, 1);
        assertTrue(service.isPaused());

        Intent same = new Intent("com.SolsaZa.Ilissa.audio.action.PLAY_IF_PAUSED", null, app, AudioService.class);
        same.putExtra("com.SolsaZa.Ilissa.extra.AUDIO_ITEM", playlist.getItem(0));
        service.onStartCommand(same, 0, 1);
        assertPlaying(0);
    }

    @Test
    public void sourceThatFailsGivesErrorBroadcast() {
        // Makes setting this source throw IOException, so playing index 2 fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://127.0.0.1:9/gone.mp3"), new IOException("refused"));
        send(service.getPlayAction(), 2);
        Intent error = lastBroadcast("com.SolsaZa.Ilissa.broadcast.ERROR");
        assertEquals("Unable to play Gone", error.getStringExtra("com.SolsaZa.Ilissa.extra.ERROR_MESSAGE"));
        // The error must carry the default category, and its message names the track's title.
        assertTrue(error.hasCategory(Intent.CATEGORY_DEFAULT));
        assertEquals("Stopped", lastState());
    }
}
