/*
 * Copies the audio service's position into the seek bar and current-time label, then reposts
 * activity.progressRunnable one second later while playback continues, so the updates repeat until
 * playback stops.
 */
package com.SolsaZa.Ilissa;

final class Audio117122_SeekBarUpdater implements Runnable {
    final Audio117122 activity;

    Audio117122_SeekBarUpdater(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        int position;
        // With no service or no seek bar, nothing is updated and no repeat is scheduled, so the
        // update loop ends.
        if (activity.audioService != null) {
            if (activity.seekBar != null) {
                position = activity.audioService.getPosition();
                // A position of -1 shows "0:00" in the label instead of a formatted time.
                if (position != -1) {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent(TimeFormatter.format(position));
                } else {
                    activity.seekBar.setProgress(position);
                    activity.setTimeCurrent("0:00");
                }
                if (activity.audioService.isPlaying()) {
                    activity.seekBar.postDelayed(activity.progressRunnable, 1000L);
                }
            }
        }
    }
}
