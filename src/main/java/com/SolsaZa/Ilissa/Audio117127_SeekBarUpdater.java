/*
 * Copies the audio service's position into the seek bar and time label. While the service reports
 * playing, it posts the activity's progressUpdater again after 1000 ms.
 */
package com.SolsaZa.Ilissa;

final class Audio117127_SeekBarUpdater implements Runnable {

	final Audio117127 activity;
	
	Audio117127_SeekBarUpdater(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// A position of -1 shows 0:00 instead of a formatted time, though the bar is still
				// given -1.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime(TimeFormatter.format(position));
				} else {
					activity.seekBar.setProgress(position);
					activity.setCurrentTime("0:00");
				}
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.progressUpdater, 1000);
			}
		}
	}

}
