/*
 * Each run flips the current-time label between visible and invisible and records the new state in
 * timeHidden; when the label is absent, nothing happens.
 */
package com.SolsaZa.Ilissa;

import android.view.View;

final class Audio117122_TimeBlinkRunnable implements Runnable {
    final Audio117122 activity;

    Audio117122_TimeBlinkRunnable(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        boolean toggled = false;
        if (activity.timeCurrentView != null) {
            if (activity.timeHidden) {
                activity.timeCurrentView.setVisibility(View.VISIBLE);
            } else {
                activity.timeCurrentView.setVisibility(View.INVISIBLE);
            }
            // toggled ends true only when the label was showing, so timeHidden false gives
            // INVISIBLE and then timeHidden true.
            if (!activity.timeHidden) {
                toggled = true;
            }
            activity.timeHidden = toggled;
        }
    }
}
