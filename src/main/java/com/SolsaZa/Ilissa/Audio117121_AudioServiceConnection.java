/*
 * Connects the player screen to the audio service. When the binder arrives it stores the service,
 * refreshes the seek bar and starts the time blink if playback is paused, then reconciles the two
 * playlists. If the service has no playlist or an empty one, it takes the screen's playlist. If
 * the service's playlist matches the screen's, the screen and its list adapter adopt the service's
 * instance. serviceConnected follows the binding, and disconnecting only clears that flag.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117121_AudioServiceConnection implements ServiceConnection {
    final Audio117121 owner;

    Audio117121_AudioServiceConnection(Audio117121 audio) {
        this.owner = audio;
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        this.owner.serviceConnected = false;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The binder must be a ServiceBinder or the cast throws; audioService is assigned before
        // serviceConnected becomes true, so code that checks the flag finds the service set.
        this.owner.audioService = (AudioService) ((ServiceBinder) iBinder).getService();
        this.owner.serviceConnected = true;
        this.owner.updateSeekBar();
        if (this.owner.audioService.getState() == PlayerState.Paused) {
            Audio117121.startTimeBlink(this.owner);
        }
        if (this.owner.playlist != null && this.owner.audioService != null) {
            Playlist servicePlaylist = this.owner.audioService.getPlaylist();
            // A missing or empty service playlist gets the screen's list, is prepared and takes
            // the current caching setting.
            if (servicePlaylist == null || servicePlaylist.size() == 0) {
                this.owner.audioService.setPlaylist(this.owner.playlist);
                this.owner.audioService.preparePlaylist();
                this.owner.audioService.setCacheMode(Audio117121.cachingEnabled());
            } else if (this.owner.playlist.matches(servicePlaylist)) {
                this.owner.playlist = servicePlaylist;
                this.owner.audioService.preparePlaylist();
                this.owner.audioService.setCacheMode(Audio117121.cachingEnabled());
                PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.owner.getListAdapter();
                if (playlistAdapter != null) {
                    playlistAdapter.setPlaylist(servicePlaylist);
                }
            }
            // This is a one-shot step: the first track plays once and the flag is cleared, so a
            // later reconnect doesn't restart playback.
            if (this.owner.needsInitialSeek) {
                Audio117121.playFirstTrack(this.owner);
                Audio117121.clearInitialSeek(this.owner);
            }
        }
        // The indicators are refreshed on every connect, even when the screen has no playlist yet.
        Audio117121.refreshIndicators(this.owner);
    }
}
