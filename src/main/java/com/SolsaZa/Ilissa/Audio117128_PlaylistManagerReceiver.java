/*
 * Applies playlist manager broadcasts to the activity. LOADED and EXPANDED adopt the manager's
 * current playlist with the activity's repeat mode and play order, sync and redraw the list, and
 * hand it to the audio service when that service was on a matching playlist. LOADED also saves and
 * refreshes playback UI; EXPANDED hides the progress. NOT_LOADED calls expandPlaylist, and an
 * ERROR_EXPANDING status hides the progress.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117128_PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio117128 activity;

	public Audio117128_PlaylistManagerReceiver(Audio117128 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			// Computed before activity.playlist is replaced, so the old playlist is the one
			// compared. A service with no playlist counts as current, and a null service never
			// does.
			final boolean playlistIsCurrent = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

			// Read before the swap and set on the new playlist, so it gets the activity's current
			// repeat mode and play order.
			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlayOrder();

			final Playlist playlist = Audio117128_PlaylistManager.getCurrentPlaylist();
			// If the manager has no current playlist, nothing here changes.
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				Audio117128.syncServicePlaylist(activity, activity.playlist);
				Audio117128.refreshList(activity, activity.getListView());
				Audio117128.refreshIndicators(activity);
				activity.savePlaylist();

				// Only a service that was on this playlist, or on none, is switched to the new
				// object and re-prepared.
				if (playlistIsCurrent)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.preparePlaylist();
				}

				activity.updatePlaybackUi();


				// The blink restarts only when this playlist is the one playing and the service is
				// paused.
				if (activity.audioService != null)
				{
					if (activity.isPlayingThisPlaylist())
					{
						if (activity.audioService.getState() == PlayerState.Paused)
						{
							Audio117128.startTimeBlink(activity);
						}
					}
				}

			}
		}
		else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			// A playlist that could not be loaded is handed to the activity's expandPlaylist.
			activity.expandPlaylist();
		}
		else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			// Same steps as LOADED, except the playlist isn't saved and the playback UI isn't
			// refreshed.
			final boolean playlistIsCurrent = activity.audioService != null && (activity.audioService.getPlaylist() == null || activity.audioService.getPlaylist().matches(activity.playlist));

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlayOrder();

			final Playlist playlist = Audio117128_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				Audio117128.syncServicePlaylist(activity, activity.playlist);
				Audio117128.refreshList(activity, activity.getListView());
				Audio117128.refreshIndicators(activity);

				if (playlistIsCurrent)
				{
					activity.audioService.setPlaylist(activity.playlist);
					activity.audioService.preparePlaylist();
				}

			}
			// Progress is hidden whether or not a playlist came back.
			activity.hideProgress();
		}
		else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
		{
			// Nothing to update after saving.
		}
		else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.ERROR".equals(action))
		{
			final String status = intent.getStringExtra("com.SolsaZa.Ilissa.PlaylistManager.extra.STATUS");
			if (status != null)
			{
				// Only ERROR_EXPANDING acts. A status that isn't a PlaylistState name makes
				// valueOf throw, and a missing status is skipped.
				switch (PlaylistState.valueOf(status))
				{
					case ERROR_EXPANDING:
						activity.hideProgress();
						break;
					default:
						break;
				}
			}
		}
	}
}
