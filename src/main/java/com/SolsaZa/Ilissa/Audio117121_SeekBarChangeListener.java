/*
 * Lets the user seek by dragging the seek bar; the start and end of a touch need no action.
 */
package com.SolsaZa.Ilissa;

import android.widget.SeekBar;

final class Audio117121_SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio117121 owner;

    Audio117121_SeekBarChangeListener(Audio117121 audio) {
        this.owner = audio;
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Changes made in code, such as those from the updater and the receivers, arrive with
        // fromUser false, so they never feed back into seekTo.
        if (fromUser && this.owner.audioService != null) {
            // When not playing, the time label still follows the drag, but no seek is sent.
            if (this.owner.isPlaying()) {
                this.owner.audioService.seekTo(progress);
            }
            this.owner.setTimeCurrent(Audio117121.formatTime(progress));
        }
    }
}
