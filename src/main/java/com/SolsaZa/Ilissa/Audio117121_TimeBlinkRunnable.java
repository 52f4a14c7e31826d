/*
 * Each run flips the current-time text between visible and invisible, remembering the state in
 * timeHidden; it does nothing while the view is null and doesn't schedule itself again.
 */
package com.SolsaZa.Ilissa;

import android.view.View;

final class Audio117121_TimeBlinkRunnable implements Runnable {
    final Audio117121 owner;

    Audio117121_TimeBlinkRunnable(Audio117121 audio) {
        this.owner = audio;
    }

    @Override
    public final void run() {
        if (this.owner.timeCurrent != null) {
            if (this.owner.timeHidden) {
                this.owner.timeCurrent.setVisibility(View.VISIBLE);
            } else {
                this.owner.timeCurrent.setVisibility(View.INVISIBLE);
            }
            // The flag changes only when the view exists, so it stays in step with the visibility.
            this.owner.timeHidden = !this.owner.timeHidden;
        }
    }
}
