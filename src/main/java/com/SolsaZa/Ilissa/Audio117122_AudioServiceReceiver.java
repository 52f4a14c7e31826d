/*
 * Applies audio service broadcasts to the second player screen, acting only while
 * isPlayingPlaylist() is true; anything that arrives at other times is dropped. A state change
 * sets the playback buttons, seek bar and time blink, then redraws the list. Position broadcasts
 * move the seek bar and format the time text with TimeFormatter. Now-playing and error broadcasts
 * set the title.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

/**
 * Handles broadcasts sent by the audio service.
 * 
 * Receives events like STATE_CHANGED, POSITION_CHANGED, etc.
 * from the audio service and handles them accordingly.
 */
public class Audio117122_AudioServiceReceiver extends BroadcastReceiver {

	final Audio117122 activity;
	public Audio117122_AudioServiceReceiver(Audio117122 audioActivity) {
		
		super();
		activity = audioActivity;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();
		// Every branch is inside this gate, so nothing updates while it is false.
		if (activity.isPlayingPlaylist()) {
			if ("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED".equals(action)) {
				
				String stateName = 
					intent.getStringExtra("com.SolsaZa.Ilissa.extra.STATE");
				
				// valueOf throws if the extra is missing or names no PlayerState.
				PlayerState state = PlayerState.valueOf(stateName);
				switch(state) {
				
				case Playing:
					activity.refreshSeekBar();
					activity.updatePlaybackButtons(true);
					activity.stopTimeBlink();
					break;
				// Only Paused starts the blink; the other handled states stop it.
				case Paused:
					activity.updatePlaybackButtons(false);
					activity.startTimeBlink();
					break;
				case Stopped:
					activity.resetProgress();
					activity.updatePlaybackButtons(false);
					activity.stopTimeBlink();
					
					// The title is blanked unless it already shows no_track.
					if (activity.statusText != null && !activity.statusText.equals(activity.getString(R.string.no_track))) {
						activity.setTrackTitle("");
					}
					break;
				// The seek bar and time are zeroed so the new track doesn't show the old position
				// before the first POSITION_CHANGED.
				case Preparing:
					if (activity.audioService != null) {
						activity.setTrackTitle(activity.audioService.getNowPlayingText());
					}
					activity.updatePlaybackButtons(true);
					activity.stopTimeBlink();
					if (activity.seekBar != null) {
						// Reset the seek bar
						activity.seekBar.setProgress(0);
					}
					activity.setTimeCurrent("0:00");
					break;
				default:
					break;
				}

				// Redrawing after every state change lets the rows show the new state.
				BaseAdapter adapter = (BaseAdapter)((activity).getListAdapter());
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			} else if ("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED".equals(action)) {
				
				if (activity.seekBar != null) {
					int defaultPos = 0;
					// The position is in milliseconds; a missing extra gives 0.
					int curPos = intent.getIntExtra("com.SolsaZa.Ilissa.extra.SEEK_POSITION", defaultPos);
					// Update the progress bar with the position in milliseconds
					activity.seekBar.setProgress(curPos);
					
					// Also update the play time format text
					activity.setTimeCurrent(TimeFormatter.format(curPos));
				}
			} else if ("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				
				String nowPlaying = 
					intent.getStringExtra("com.SolsaZa.Ilissa.extra.NOW_PLAYING_TEXT");
				// Example: the extra is "Song" and getState() is Stopped while the title isn't
				// no_track, so the title becomes ""; an empty or missing extra gives no_track.
				String nowPlayingText = activity.getString(R.string.no_track);
				if (nowPlaying != null && nowPlaying.length() != 0) {
					nowPlayingText = nowPlaying;
					
					// Don't show the text while the player is stopped
					if (activity.audioService != null &&
						activity.audioService.getState() == PlayerState.Stopped && 
						activity.statusText != null && 
						!activity.statusText.equals(activity.getString(R.string.no_track))) {
						
						nowPlayingText = "";
					}
				}
				
				// Update the track title text
				activity.setTrackTitle(nowPlayingText);
			} else if ("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do
			} else if ("com.SolsaZa.Ilissa.broadcast.ERROR".equals(action)) {
				
				// An ERROR broadcast without a message leaves the title unchanged.
				String message = intent.getStringExtra("com.SolsaZa.Ilissa.extra.ERROR_MESSAGE");
				if (message != null) {
					activity.setTrackTitle(message);
				}
			}
		}
	}
}
