package com.SolsaZa.Ilissa;

final class BlinkRunnable implements Runnable {
    final Audio117122 activity;

    BlinkRunnable(Audio117122 owner) {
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
