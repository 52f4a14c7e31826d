/*
 * Binds the activity to the audio service and brings the two playlists into step on connect. The
 * service's playback state goes to the UI, and the time blink starts if the service is paused. An
 * activity with a playlist either pushes it to a service with no playlist, or adopts the service's
 * playlist when its own is older. Then any pending startup playback begins at track 0.
 */
package com.SolsaZa.Ilissa;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

final class Audio117127_AudioServiceConnection implements ServiceConnection {

	final Audio117127 activity;
	
	Audio117127_AudioServiceConnection(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onServiceConnected(ComponentName className, IBinder service) {
		activity.audioService = (AudioService) ((ServiceBinder) service).getService();
		activity.serviceBound = true;
		activity.updatePlaybackUi();
		if (activity.audioService.getState() == PlayerState.Paused)
			activity.startTimeBlink();
		if (activity.playlist != null && activity.audioService != null) {
			final Playlist p = activity.audioService.getPlaylist();
			// A missing or empty service playlist takes the activity's playlist. A service
			// playlist newer than the activity's replaces it and the adapter's. In any other case
			// nothing is handed over.
			if (p == null || p.size() == 0) {
				activity.audioService.setPlaylist(activity.playlist);
				activity.audioService.preparePlaylist();
				activity.audioService.setCacheMode(Audio117127.getAudioCacheMode());
			} else if (activity.playlist.isOlderThan(p)) {
				activity.playlist = p;
				activity.audioService.preparePlaylist();
				activity.audioService.setCacheMode(Audio117127.getAudioCacheMode());
				final PlaylistAdapter adapter = (PlaylistAdapter)activity.getListAdapter();
				if (adapter != null) adapter.setPlaylist(p);
			}
			// startupPending is only used up when the activity has a playlist; otherwise it stays
			// set until a later connect, which then plays track 0 once.
			if (activity.startupPending) {
				activity.playTrack(0);
				activity.startupPending = false;
			}
		}
		activity.updateIndicators();
	}

	@Override
	public final void onServiceDisconnected(ComponentName className) {
		// Only the flag changes; audioService still holds the last service object, so null checks
		// on it still pass.
		activity.serviceBound = false;
	}

}
