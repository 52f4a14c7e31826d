/*
 * Turns user drags on the seek bar into seeks on the audio service and keeps the current-time
 * label in step with the thumb.
 */
package com.SolsaZa.Ilissa;

import android.widget.SeekBar;

final class Audio117122_SeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
    final Audio117122 activity;

    Audio117122_SeekBarChangeListener(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count; setProgress calls made in code report fromUser as false, so the
        // periodic updater never triggers a seek.
        if (fromUser && activity.audioService != null) {
            // The seek reaches the service only while this activity's playlist is playing, but the
            // label follows the thumb either way.
            if (activity.isPlayingPlaylist())
                activity.audioService.seekTo(progress);
            activity.setTimeCurrent(TimeFormatter.format(progress));
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
