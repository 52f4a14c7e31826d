/*
 * When run, scrolls the given view to the owner's trackInfoScrollY, reading the value at run time
 * rather than when the object is built.
 */
package com.SolsaZa.Ilissa;

import android.widget.ScrollView;

final class Audio117121_ScrollRestorer implements Runnable {
    final Audio117121 activity;
    final ScrollView scrollView;

    Audio117121_ScrollRestorer(Audio117121 owner, ScrollView view) {
        activity = owner;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.trackInfoScrollY);
    }
}
