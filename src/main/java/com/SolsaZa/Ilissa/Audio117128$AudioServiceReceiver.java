package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio117128$AudioServiceReceiver extends BroadcastReceiver
{
	final Audio117128 activity;

	public Audio117128$AudioServiceReceiver(Audio117128 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if (activity.isServiceBound())
		{
			if ("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED".equals(action))
			{
				final String playerState = intent.getStringExtra("com.SolsaZa.Ilissa.extra.STATE");

				final int playerType = intent.getIntExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);

				switch (PlayerState.valueOf(playerState))
				{
					case Preparing:
						if (activity.playerService != null)
							activity.setNowPlayingText(activity.playerService.getNowPlayingText());
						activity.setPlaying(true);
						activity.selectCurrentTrack();
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setPositionText("0:00");
						break;

					case Stopped:
						activity.clearSelectedTrack();
						activity.setPlaying(false);
						activity.selectCurrentTrack();
						if (activity.nowPlayingText != null && !activity.nowPlayingText.equals(activity.getString(R.string.no_track)))
							activity.setNowPlayingText("");
						break;

					case Playing:
						Audio117128.refreshTrackInfo();
						activity.updatePlayerControls();
						activity.setPlaying(true);
						activity.selectCurrentTrack();
						break;

					case Paused:
						activity.setPlaying(false);
						activity.showPaused();
						break;

					default:
						break;
				}

				final BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED".equals(action))
			{
				if (activity.seekBar != null)
				{
					final int position = intent.getIntExtra("com.SolsaZa.Ilissa.extra.SEEK_POSITION", 0);
					activity.seekBar.setProgress(position);
					activity.setPositionText(Audio117128.formatTime(position));
				}
				else
					Audio117128.setUpSeekBar();
			}
			else if ("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				Audio117128.refreshNowPlaying();

				String text = intent.getStringExtra("com.SolsaZa.Ilissa.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);

				else if (activity.playerService != null && activity.playerService.getState() == PlayerState.Stopped && activity.nowPlayingText != null && !activity.nowPlayingText.equals(activity.getString(R.string.no_track)))
					text = "";

				activity.setNowPlayingText(text);
			}
			else if ("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changes need no handling here.
			}
			else if ("com.SolsaZa.Ilissa.broadcast.ERROR".equals(action))
			{
				final String message = intent.getStringExtra("com.SolsaZa.Ilissa.extra.ERROR_MESSAGE");
				if (message != null)
				{
					activity.setNowPlayingText(message);
				}
			}
		}
	}
}
