package com.SolsaZa.Ilissa;

final class Audio117122_TimeBlinkRunnable implements Runnable {
    final Audio117122 activity;

    Audio117122_TimeBlinkRunnable(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        boolean toggled = false;
        if (activity.timeCurrentView != null) {
            if (activity.suppressed) {
                activity.timeCurrentView.setVisibility(0);
            } else {
                activity.timeCurrentView.setVisibility(4);
            }
            if (!activity.suppressed) {
                toggled = true;
            }
            activity.suppressed = toggled;
        }
    }
}
