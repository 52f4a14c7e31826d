/*
 * Connects the activity to the audio service, then refreshes the playback UI and starts the time
 * blink if playback is paused. It then reconciles playlists. A service with no tracks takes the
 * activity's playlist, and an older activity copy is replaced by the service's, which the list
 * adapter then shows. A pending initial seek then plays the first track.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117128_AudioServiceConnection implements ServiceConnection {

	final Audio117128 activity;
	
	Audio117128_AudioServiceConnection(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updatePlaybackUi();
		if (activity.audioService.getState() == PlayerState.Paused)
			Audio117128.startTimeBlink(activity);
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist p = activity.audioService.getPlaylist();
			// When the activity's copy is not older than a non-empty service playlist, both are
			// left as they are.
			if (p == null || p.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.preparePlaylist();
				activity.audioService.setCacheMode(Audio117128.cachingEnabled());
			} else if (activity.playlist.isOlderThan(p)) {
				activity.playlist = p;
				activity.audioService.preparePlaylist();
				activity.audioService.setCacheMode(Audio117128.cachingEnabled());
				final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null) adapter.setPlaylist(p);
			}
			// The first track starts before the flag is cleared, so only a connection that finds
			// needsInitialSeek set starts playback.
			if (activity.needsInitialSeek) {
				Audio117128.playFirstTrack(activity);
				Audio117128.clearInitialSeek(activity);
			}
		}
		Audio117128.refreshIndicators(activity);
	}

	@Override
	public final void onServiceDisconnected(ComponentName name) {
		activity.serviceBound = false;
	}

}
