/*
 * Copies the audio service's position into the seek bar and time label. While the service reports
 * playing, it reposts the activity's progressRunnable after 1000 ms.
 */
package com.SolsaZa.Ilissa;

final class Audio117128_SeekBarUpdater implements Runnable {

	final Audio117128 activity;
	
	Audio117128_SeekBarUpdater(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.audioService != null) {
			if (activity.seekBar != null) {
				int position = activity.audioService.getPosition();
				// For -1 the label shows 0:00 rather than a formatted time, while the bar is still
				// set to -1.
				if (position != -1) {
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent(Audio117128.formatTime(position));
				} else {
					activity.seekBar.setProgress(position);
					activity.setTimeCurrent("0:00");
				}
				if (activity.audioService.isPlaying())
					activity.seekBar.postDelayed(activity.progressRunnable, 1000);
			}
		}
	}

}
