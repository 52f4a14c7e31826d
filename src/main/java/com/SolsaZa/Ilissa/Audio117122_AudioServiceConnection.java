/*
 * Connects the second player screen to the audio service. On connect it stores the service, sets
 * serviceBound, refreshes the seek bar and starts the time blink if playback is paused. It then
 * reconciles playlists: a missing or empty service playlist gets the screen's playlist, and a
 * service playlist that the screen's isOlderThan is adopted by the screen and its adapter.
 * Disconnecting only clears serviceBound.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117122_AudioServiceConnection implements ServiceConnection {
    final Audio117122 activity;

    Audio117122_AudioServiceConnection(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder) {
        activity.audioService = (AudioService) ((ServiceBinder) binder).getService();
        activity.serviceBound = true;
        activity.refreshSeekBar();
        // The blink shows that playback is paused and is started only in that state.
        if (activity.audioService.getState() == PlayerState.Paused)
            activity.startTimeBlink();
        if (activity.playlist != null && activity.audioService != null) {
            Playlist playlist = activity.audioService.getPlaylist();
            if (playlist == null || playlist.size() == 0) {
                activity.audioService.setPlaylist(activity.playlist);
                activity.audioService.preparePlaylist();
                activity.audioService.setCacheMode(Audio117122.enabled);
            } else if (activity.playlist.isOlderThan(playlist)) {
                activity.playlist = playlist;
                activity.audioService.preparePlaylist();
                activity.audioService.setCacheMode(Audio117122.enabled);
                PlaylistAdapter adapter = (PlaylistAdapter) activity.getListAdapter();
                if (adapter != null)
                    adapter.setPlaylist(playlist);
            }
            // This is a one-shot step: track 0 plays once, then the flag is cleared so a reconnect
            // doesn't restart it.
            if (activity.needsInitialLoad) {
                activity.playTrack(0);
                activity.needsInitialLoad = false;
            }
        }
        // The mode icons are updated on every connect, even without a playlist.
        activity.updateModeIcons();
    }

    @Override
    public final void onServiceDisconnected(ComponentName name) {
        activity.serviceBound = false;
    }
}
