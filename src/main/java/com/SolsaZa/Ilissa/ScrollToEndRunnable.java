package com.SolsaZa.Ilissa;

import android.widget.ScrollView;

final class ScrollToEndRunnable implements Runnable {

	final Audio117128 activity;
	final ScrollView scrollView;

	ScrollToEndRunnable(Audio117128 activity, ScrollView scrollView) {
		super();
		this.activity = activity;
		this.scrollView = scrollView;
	}

	@Override
	public final void run() {
		scrollView.scrollTo(0, activity.trackInfoScrollY);
	}

}
