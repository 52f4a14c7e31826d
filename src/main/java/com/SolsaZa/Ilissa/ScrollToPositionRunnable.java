package com.SolsaZa.Ilissa;

import android.widget.ScrollView;

final class ScrollToPositionRunnable implements Runnable {
    final Audio117121 activity;
    final ScrollView scrollView;

    ScrollToPositionRunnable(Audio117121 owner, ScrollView view) {
        activity = owner;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
