/*
 * Updates the activity's playback controls from audio service broadcasts, but ignores them all
 * unless this activity's playlist is the one playing. A state change sets the title, the
 * play/pause buttons, the time blink and the progress, then redraws the list. Position,
 * now-playing text and error broadcasts update the seek bar, the time label or the title.
 */
package com.SolsaZa.Ilissa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.BaseAdapter;

public class Audio117127_AudioServiceReceiver extends BroadcastReceiver {
	final Audio117127 owner;

	public Audio117127_AudioServiceReceiver(Audio117127 owner) {
		this.owner = owner;
	}


	@Override
	public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();

		if (owner.isPlayingThisPlaylist()) {
			if ("com.SolsaZa.Ilissa.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("com.SolsaZa.Ilissa.extra.STATE");
				intent.getIntExtra("com.SolsaZa.Ilissa.extra.PLAYER_TYPE", 0);
				// The state extra must name a PlayerState constant exactly; Enum.valueOf throws
				// IllegalArgumentException for any other name and NullPointerException when the
				// extra is missing.
				final PlayerState ps = PlayerState.valueOf(state);

				switch (ps) {
					case Preparing:
						if (owner.audioService != null) {
							owner.setTrackTitle(owner.audioService.getNowPlayingText());
						}

						// While a track prepares, the buttons already show it as playing, and the
						// progress is reset to zero.
						owner.updatePlayPauseButtons(true);
						owner.stopTimeBlink();

						if (owner.seekBar != null) {
							owner.seekBar.setProgress(0);
						}
						owner.setCurrentTime("0:00");

						break;

					case Stopped:
						owner.resetProgress();
						owner.updatePlayPauseButtons(false);
						owner.stopTimeBlink();

						// The title is blanked unless the status already shows the no-track text,
						// which then stays.
						if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
							owner.setTrackTitle("");
						}

						break;

					case Playing:
						owner.updatePlaybackUi();
						owner.updatePlayPauseButtons(true);
						owner.stopTimeBlink();
						break;

					case Paused:
						owner.updatePlayPauseButtons(false);
						owner.startTimeBlink();
						break;

					default:
						break;
				}

				// This runs for every state, including ones the switch ignores, so the list always
				// redraws after a state change.
				final BaseAdapter listAdapter = (BaseAdapter) owner.getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}

			else if ("com.SolsaZa.Ilissa.broadcast.POSITION_CHANGED".equals(action)) {
				if (owner.seekBar != null) {
					// A missing position extra counts as 0.
					final int position = intent.getIntExtra("com.SolsaZa.Ilissa.extra.SEEK_POSITION", 0);
					owner.seekBar.setProgress(position);
					owner.setCurrentTime(TimeFormatter.format(position));
				}
			}

			else if ("com.SolsaZa.Ilissa.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.SolsaZa.Ilissa.extra.NOW_PLAYING_TEXT");

				// Missing or empty text shows the no-track string. While the service is stopped,
				// any other text is blanked unless the status already reads no-track; for example,
				// stopped with the status showing a song title gives "".
				if (text == null || text.length() == 0) {
					text = owner.getString(R.string.no_track);
				}
				else if (owner.audioService != null && owner.audioService.getState() == PlayerState.Stopped) {
					if (owner.statusText != null && !owner.statusText.equals(owner.getString(R.string.no_track))) {
						text = "";
					}
				}

				owner.setTrackTitle(text);
			}

			else if ("com.SolsaZa.Ilissa.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do here
			}

			else if ("com.SolsaZa.Ilissa.broadcast.ERROR".equals(action)) {
				final String error = intent.getStringExtra("com.SolsaZa.Ilissa.extra.ERROR_MESSAGE");
				// A missing message leaves the title as it is.
				if (error != null) {
					owner.setTrackTitle(error);
				}
			}
		}
	}
}
