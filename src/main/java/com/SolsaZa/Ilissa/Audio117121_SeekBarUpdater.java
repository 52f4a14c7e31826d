/*
 * Each run reads the service's position and shows it on the seek bar and in the time text. While
 * the service is playing it schedules owner.progressRunnable again after 1000 ms on the seek bar.
 * Nothing happens without a service or a seek bar.
 */
package com.SolsaZa.Ilissa;

final class Audio117121_SeekBarUpdater implements Runnable {
    final Audio117121 owner;

    Audio117121_SeekBarUpdater(Audio117121 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.audioService != null) {
            if (this.owner.seekBar != null) {
                int position = this.owner.audioService.getPosition();
                // A position of -1 is still passed to the seek bar, but the time text shows 0:00
                // instead of formatting it.
                if (position != -1) {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setTimeCurrent(Audio117121.formatTime(position));
                } else {
                    this.owner.seekBar.setProgress(position);
                    this.owner.setTimeCurrent("0:00");
                }
                // Once the service stops playing, the loop ends and must be started again from
                // outside.
                if (this.owner.audioService.isPlaying()) {
                    this.owner.seekBar.postDelayed(this.owner.progressRunnable, 1000);
                    return;
                }
                return;
            }
        }
    }
}
