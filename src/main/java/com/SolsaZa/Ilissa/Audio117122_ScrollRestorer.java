/*
 * Scrolls the info view to the activity's saved vertical offset. It reads infoScrollY when it
 * runs, not when it is built, so later changes to the offset still apply.
 */
package com.SolsaZa.Ilissa;

import android.widget.ScrollView;

final class Audio117122_ScrollRestorer implements Runnable {
    final Audio117122 activity;
    final ScrollView scrollView;

    Audio117122_ScrollRestorer(Audio117122 owner, ScrollView view) {
        activity = owner;
        scrollView = view;
    }

    @Override
    public final void run() {
        scrollView.scrollTo(0, activity.infoScrollY);
    }
}
