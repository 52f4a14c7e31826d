/*
 * Handles the user dragging the seek bar. It seeks the audio service only while this activity's
 * playlist is playing, and updates the time label either way.
 */
package com.SolsaZa.Ilissa;

import android.widget.SeekBar;

final class Audio117128_SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {

	final Audio117128 activity;
	
	Audio117128_SeekBarChangeListener(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
		// Changes made by code, like the updater's setProgress, have fromUser false and are
		// ignored. This keeps them from seeking back into the service.
		if (fromUser && activity.audioService != null) {
			if (activity.isPlayingThisPlaylist())
				activity.audioService.seekTo(position);	
			activity.setTimeCurrent(Audio117128.formatTime(position));
		}
	}

	@Override
	public final void onStartTrackingTouch(SeekBar seekBar) {
		// nothing to do here
	}

	@Override
	public final void onStopTrackingTouch(SeekBar seekBar) {
		// nothing to do here
	}
	
}
