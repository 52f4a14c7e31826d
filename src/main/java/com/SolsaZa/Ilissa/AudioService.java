/*
 * Plays a playlist's tracks with one MediaPlayer at a time. onStartCommand dispatches start
 * intents to play, pause, stop, next, previous or conditional resume. play() releases the old
 * player, moves the playlist's current index, broadcasts the track and its title, enters Preparing
 * and prepares a new player asynchronously; onPrepared then starts it. When a track ends the
 * playlist advances or the service stops, and player errors go through fail(). Every state change
 * passes through setState, which mirrors it into the playlist and broadcasts it, so the playlist
 * and the receivers agree.
 */
package com.SolsaZa.Ilissa;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the tracks of the playlist a screen hands it (bound through
 * ServiceBinder, driven by the action intents below) and broadcasts what
 * the screens' receivers listen for.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    static final String ACTION_PLAY = "com.SolsaZa.Ilissa.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.SolsaZa.Ilissa.audio.action.PAUSE";
    static final String ACTION_STOP = "com.SolsaZa.Ilissa.audio.action.STOP";
    static final String ACTION_NEXT = "com.SolsaZa.Ilissa.audio.action.NEXT";
    static final String ACTION_PREVIOUS = "com.SolsaZa.Ilissa.audio.action.PREVIOUS";
    static final String ACTION_PLAY_IF_PAUSED = "com.SolsaZa.Ilissa.audio.action.PLAY_IF_PAUSED";

    static final String EXTRA_TRACK_INDEX = "com.SolsaZa.Ilissa.extra.TRACK_INDEX";
    static final String EXTRA_AUDIO_ITEM = "com.SolsaZa.Ilissa.extra.AUDIO_ITEM";
    static final String EXTRA_PLAYER_TYPE = "com.SolsaZa.Ilissa.extra.PLAYER_TYPE";

    static final String BROADCAST_STATE_CHANGED = "com.SolsaZa.Ilissa.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.SolsaZa.Ilissa.broadcast.ERROR";

    private final IBinder binder = new ServiceBinder(this);
    /**
     * Null whenever no track is loaded: release() clears it, and play() makes a new one for each
     * track.
     */
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Playing and Paused mean the player is prepared; Preparing lasts from play() until
     * onPrepared.
     */
    private PlayerState state = PlayerState.Stopped;
    /**
     * Echoed in every state broadcast; each start intent may replace it, and an intent without the
     * extra keeps the last value.
     */
    private int playerType;
    private boolean autoResume;
    private boolean cacheMode;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (action != null) {
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            if (ACTION_PLAY.equals(action)) {
                int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
                // no track chosen yet (current index -1): start at the first one
                if (index == -1)
                    index = 0;
                // Resumes only when paused on the very track at the requested index, e.g. paused
                // on track 2 and PLAY for 2; any other index or state starts that track from its
                // beginning.
                if (state == PlayerState.Paused && playlist != null && AudioItem.areEqual(playlist.getItem(index), currentItem))
                    resume();
                else
                    play(index);
            } else if (ACTION_PAUSE.equals(action)) {
                pause();
            } else if (ACTION_STOP.equals(action)) {
                stop();
            } else if (ACTION_NEXT.equals(action)) {
                // The playlist chooses the new index; when next() returns false nothing changes
                // here and current playback goes on.
                if (playlist != null && playlist.next(AdvanceReason.MANUAL))
                    play(playlist.getCurrentIndex());
            } else if (ACTION_PREVIOUS.equals(action)) {
                if (playlist != null && playlist.previous())
                    play(playlist.getCurrentIndex());
            } else if (ACTION_PLAY_IF_PAUSED.equals(action)) {
                AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
                // Unlike PLAY this never starts a track: it resumes only when the paused item
                // equals the one in the intent.
                if (state == PlayerState.Paused && AudioItem.areEqual(item, currentItem))
                    resume();
            }
        }
        // If the system kills the service, it is not recreated unless start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    String getPlayAction() {
        return ACTION_PLAY;
    }

    String getPauseAction() {
        return ACTION_PAUSE;
    }

    String getStopAction() {
        return ACTION_STOP;
    }

    String getNextAction() {
        return ACTION_NEXT;
    }

    String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** Takes over the playlist just handed in: it shows the service's player state. */
    void preparePlaylist() {
        if (playlist != null)
            playlist.setPlayerState(state);
    }

    void setCacheMode(boolean cacheMode) {
        this.cacheMode = cacheMode;
    }

    void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : RepeatMode.OFF;
    }

    void setRepeatMode(RepeatMode mode) {
        if (playlist != null)
            playlist.setRepeatMode(mode);
    }

    PlayOrder getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : PlayOrder.SEQUENTIAL;
    }

    PlayerState getState() {
        return state;
    }

    boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    boolean isPaused() {
        return state == PlayerState.Paused;
    }

    boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** A track is loaded: its position and duration are known. */
    boolean isPrepared() {
        // Preparing is excluded, so position and duration are read from the player only after
        // onPrepared.
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** The current track comes over the network rather than from the app's assets. */
    boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    String getNowPlayingText() {
        return currentItem != null ? currentItem.getTitle() : "";
    }

    /** The position in the current track in milliseconds, or -1. */
    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /** The length of the current track in milliseconds, or -1. */
    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int position) {
        if (isPrepared()) {
            player.seekTo(position);
            Intent intent = broadcastIntent(BROADCAST_POSITION_CHANGED);
            // Carries the requested position and is sent as soon as seekTo is issued, not when the
            // seek completes.
            intent.putExtra("com.SolsaZa.Ilissa.extra.SEEK_POSITION", position);
            sendBroadcast(intent);
        }
    }

    private void play(int index) {
        // The previous player is released first, so at most one MediaPlayer exists; an invalid
        // index leaves the service Stopped with no current item and no track broadcast.
        release();
        if (playlist == null || !playlist.isValidIndex(index)) {
            currentItem = null;
            setState(PlayerState.Stopped);
            return;
        }
        // The playlist's index and currentItem are updated before the broadcasts go out, so both
        // already name the new track.
        playlist.setCurrentIndex(index);
        currentItem = playlist.getItem(index);
        sendBroadcast(broadcastIntent(BROADCAST_TRACK_CHANGED));
        Intent text = broadcastIntent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        text.putExtra("com.SolsaZa.Ilissa.extra.NOW_PLAYING_TEXT", getNowPlayingText());
        sendBroadcast(text);
        setState(PlayerState.Preparing);

        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (currentItem.isAsset()) {
                String file = currentItem.getUri();
                String folder = playlist.getFolder();
                if (folder != null && folder.length() > 0)
                    file = folder + "/" + file;
                AssetFileDescriptor afd = getAssets().openFd(file);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Once setDataSource returns, the player holds its own reference to the
                // descriptor, so closing it here does not end playback.
                afd.close();
            } else {
                player.setDataSource(currentItem.getUri());
            }
            player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // An IOException or RuntimeException while setting the source or preparing ends in
            // fail(), which stops and broadcasts the error.
            fail();
        }
    }

    private void resume() {
        // Reached only with a prepared player: from onPrepared, or from a start intent while the
        // state is Paused.
        player.start();
        setState(PlayerState.Playing);
    }

    private void pause() {
        // Pausing in any other state, Preparing included, does nothing.
        if (state == PlayerState.Playing) {
            player.pause();
            setState(PlayerState.Paused);
        }
    }

    private void stop() {
        release();
        setState(PlayerState.Stopped);
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail() {
        // stop() leaves currentItem as it is, so the error message still names the track that
        // failed.
        stop();
        Intent intent = broadcastIntent(BROADCAST_ERROR);
        intent.putExtra("com.SolsaZa.Ilissa.extra.ERROR_MESSAGE",
                getString(R.string.unable_to_play_track, getNowPlayingText()));
        sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A callback from any player other than the current one is ignored.
        if (mp == player)
            resume();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When a track ends, play() runs on the playlist's new index; if the playlist does not
        // advance, the service stops.
        if (playlist != null && playlist.next(AdvanceReason.COMPLETED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true tells MediaPlayer the error is handled, so onCompletion is not called as
        // well.
        return true;
    }

    private void setState(PlayerState newState) {
        state = newState;
        // The playlist is told the new state before the broadcast goes out.
        if (playlist != null)
            playlist.setPlayerState(newState);
        Intent intent = broadcastIntent(BROADCAST_STATE_CHANGED);
        intent.putExtra("com.SolsaZa.Ilissa.extra.STATE", newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        sendBroadcast(intent);
    }

    private static Intent broadcastIntent(String action) {
        Intent intent = new Intent(action);
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's intent filter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }
}
