/*
 * Scrolls the given scroll view to the vertical offset the activity keeps in trackInfoScrollY,
 * with the horizontal offset at zero.
 */
package com.SolsaZa.Ilissa;

import android.widget.ScrollView;

final class Audio117127_ScrollRestorer implements Runnable {

	final Audio117127 activity;
	final ScrollView scrollView;

	Audio117127_ScrollRestorer(Audio117127 activity, ScrollView scrollView) {
		super();
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
