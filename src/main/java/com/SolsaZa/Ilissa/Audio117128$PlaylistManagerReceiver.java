package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class Audio117128$PlaylistManagerReceiver extends BroadcastReceiver
{
	final Audio117128 activity;

	public Audio117128$PlaylistManagerReceiver(Audio117128 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();

		if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
		{
			final boolean playlistIsCurrent = activity.playerService != null && (activity.playerService.getPlaylist() == null || activity.playerService.getPlaylist().isSameAs(activity.playlist));

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlayOrder();

			final Playlist playlist = Audio117128_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.showPlaylist(activity.playlist);
				activity.setUpListView(activity.getListView());
				activity.refreshPlaylistViews();
				activity.onPlaylistLoaded();

				if (playlistIsCurrent)
				{
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.notifyPlaylistChanged();
				}

				Audio117128.refreshTrackInfo();
				activity.updatePlayerControls();

				Audio117128.setUpSeekBar();

				if (activity.playerService != null)
				{
					if (activity.isServiceBound())
					{
						if (activity.playerService.getState() == PlayerState.Paused)
						{
							activity.showPaused();
						}
					}
				}

				Audio117128.updateCacheStatusViews();
			}
		}
		else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
		{
			activity.onPlaylistNotLoaded();
		}
		else if ("com.SolsaZa.Ilissa.Audio117128.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
		{
			final boolean playlistIsCurrent = activity.playerService != null && (activity.playerService.getPlaylist() == null || activity.playerService.getPlaylist().isSameAs(activity.playlist));

			final RepeatMode repeatMode = activity.getRepeatMode();
			final PlayOrder playOrder = activity.getPlayOrder();

			final Playlist playlist = Audio117128_PlaylistManager.getCurrentPlaylist();
			if (playlist != null)
			{
				activity.playlist = playlist;
				activity.playlist.setRepeatMode(repeatMode);
				activity.playlist.setPlayOrder(playOrder);

				activity.showPlaylist(activity.playlist);
				activity.setUpListView(activity.getListView());
				activity.refreshPlaylistViews();

				if (playlistIsCurrent)
				{
					activity.playerService.setPlaylist(activity.playlist);
					activity.playerService.notifyPlaylistChanged();
				}

				Audio117128.updateCacheStatusViews();
			}
			activity.onExpandingFinished();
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
				switch (PlaylistStatus.valueOf(status))
				{
					case ERROR_EXPANDING:
						activity.onExpandingFinished();
						break;
					default:
						break;
				}
			}
		}
	}
}
