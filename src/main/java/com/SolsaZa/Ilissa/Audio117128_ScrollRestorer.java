/*
 * Scrolls the given scroll view to the activity's trackInfoScrollY offset, keeping the horizontal
 * offset at zero.
 */
package com.SolsaZa.Ilissa;

import android.widget.ScrollView;

final class Audio117128_ScrollRestorer implements Runnable {

	final Audio117128 activity;
	final ScrollView scrollView;

	Audio117128_ScrollRestorer(Audio117128 activity, ScrollView scrollView) {
		super();
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
