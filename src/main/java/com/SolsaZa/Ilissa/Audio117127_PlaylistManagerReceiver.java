/*
 * Applies playlist manager broadcasts to the activity. A loaded or expanded playlist replaces the
 * activity's playlist with the current repeat and shuffle settings kept. The list and indicators
 * are refreshed, and the playlist is re-prepared in the audio service when that service had no
 * playlist or one matching the old playlist. A failed load asks for an expansion, and an expansion
 * error stops the refresh animation.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117127_PlaylistManagerReceiver extends BroadcastReceiver {
	final Audio117127 owner;

	public Audio117127_PlaylistManagerReceiver(Audio117127 owner) {
		this.owner = owner;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
			// This is evaluated before the playlist is replaced, so it compares the service
			// against the old playlist; it is also true when the service holds no playlist.
			final boolean playing = (owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().matches(owner.playlist)));
			RepeatMode repeat = owner.getRepeatMode();
			PlayOrder shuffle = owner.getShuffleMode();

			Playlist playlist = Audio117127_PlaylistManager.getCurrentPlaylist();
			// If the manager returns no playlist, the activity keeps its current one unchanged.
			if (playlist != null) {
				owner.playlist = playlist;
				owner.playlist.setRepeatMode(repeat);
				owner.playlist.setPlayOrder(shuffle);
				owner.updateServicePlaylist(owner.playlist);
				owner.updateList(owner.getListView());
				owner.updateIndicators();
				// Only the loaded path saves the playlist and refreshes the playback UI.
				owner.savePlaylist();

				if (playing) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.preparePlaylist();
				}

				owner.updatePlaybackUi();

				// The time label blinks only if this activity's playlist is the one paused in the
				// service.
				if (owner.audioService != null && owner.isPlayingThisPlaylist() && owner.audioService.getState() == PlayerState.Paused) {
					owner.startTimeBlink();
				}

			}
		}

		else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
			owner.expandPlaylist();
		}

		else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
			final boolean playing = (owner.audioService != null && (owner.audioService.getPlaylist() == null || owner.audioService.getPlaylist().matches(owner.playlist)));
			RepeatMode repeat = owner.getRepeatMode();
			PlayOrder shuffle = owner.getShuffleMode();

			Playlist playlist = Audio117127_PlaylistManager.getCurrentPlaylist();
			if (playlist != null) {
				owner.playlist = playlist;
				owner.playlist.setRepeatMode(repeat);
				owner.playlist.setPlayOrder(shuffle);
				owner.updateServicePlaylist(owner.playlist);
				owner.updateList(owner.getListView());
				owner.updateIndicators();

				if (playing) {
					owner.audioService.setPlaylist(owner.playlist);
					owner.audioService.preparePlaylist();
				}

			}

			// The refresh animation is hidden even when no expanded playlist came back.
			owner.hideRefreshing();
		}

		else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			// nothing to do here
		}

		else if ("com.SolsaZa.Ilissa.Audio117127.PlaylistManager.broadcast.ERROR".equals(action)) {
			final String status = intent.getStringExtra(Audio117122_PlaylistManager.EXTRA_STATUS);

			// The status extra must name a PlaylistState constant exactly; a missing extra is
			// ignored, and only ERROR_EXPANDING has an effect.
			if (status != null) {
				PlaylistState s = PlaylistState.valueOf(status);

				switch (s) {
					case ERROR_EXPANDING:
						owner.hideRefreshing();
						break;

					default:
						break;
				}
			}
		}
	}
}
