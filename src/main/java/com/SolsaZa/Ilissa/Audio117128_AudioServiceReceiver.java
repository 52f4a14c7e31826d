/*
 * Turns audio service broadcasts into UI updates, but only while this activity's playlist is the
 * one playing. STATE_CHANGED sets the play/pause look, starts or stops the time blink and may
 * reset the seek bar or title, then notifies the list adapter. POSITION_CHANGED,
 * NOW_PLAYING_TEXT_CHANGED and ERROR update the seek bar, time or title. TRACK_CHANGED and unknown
 * actions change nothing.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio117128_AudioServiceReceiver extends BroadcastReceiver
{
	final Audio117128 activity;

	public Audio117128_AudioServiceReceiver(Audio117128 activity)
	{
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		if (activity.isPlayingThisPlaylist())
		{
			if ("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED".equals(action))
			{
				final String playerState = intent.getStringExtra("com.SolsaZa.Ilissa.extra.STATE");

				final int playerType = intent.getIntExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a PlayerState name; a null or unknown value makes
				// valueOf throw.
				switch (PlayerState.valueOf(playerState))
				{
					// Preparing shows the new now-playing text and puts the bar and time back to
					// zero.
					case Preparing:
						if (activity.audioService != null)
							activity.setTrackTitle(activity.audioService.getNowPlayingText());
						Audio117128.showPlayingState(activity, true);
						Audio117128.stopTimeBlink(activity);
						if (activity.seekBar != null)
							activity.seekBar.setProgress(0);
						activity.setTimeCurrent("0:00");
						break;

					case Stopped:
						Audio117128.resetSeekBar(activity);
						Audio117128.showPlayingState(activity, false);
						Audio117128.stopTimeBlink(activity);
						// Stopped blanks the title unless it already shows the no-track text; a
						// null statusText is left alone.
						if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
							activity.setTrackTitle("");
						break;

					case Playing:
						activity.updatePlaybackUi();
						Audio117128.showPlayingState(activity, true);
						Audio117128.stopTimeBlink(activity);
						break;

					// Paused starts the blink, while every other named state stops it.
					case Paused:
						Audio117128.showPlayingState(activity, false);
						Audio117128.startTimeBlink(activity);
						break;

					default:
						break;
				}

				// The adapter is notified after every state change, whichever case ran.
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
					activity.setTimeCurrent(Audio117128.formatTime(position));
				}
			}
			else if ("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.SolsaZa.Ilissa.extra.NOW_PLAYING_TEXT");
				// Missing or empty text becomes the no-track string. Other text becomes empty
				// while the service is stopped and the title isn't already the no-track text.
				if (text == null || text.length() == 0)
					text = activity.getString(R.string.no_track);

				else if (activity.audioService != null && activity.audioService.getState() == PlayerState.Stopped && activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track)))
					text = "";

				activity.setTrackTitle(text);
			}
			else if ("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED".equals(action))
			{
				// Track changes need no handling here.
			}
			else if ("com.SolsaZa.Ilissa.broadcast.ERROR".equals(action))
			{
				// A missing message leaves the title unchanged.
				final String message = intent.getStringExtra("com.SolsaZa.Ilissa.extra.ERROR_MESSAGE");
				if (message != null)
				{
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
