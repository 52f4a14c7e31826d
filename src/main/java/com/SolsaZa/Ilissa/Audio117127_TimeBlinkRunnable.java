/*
 * Each run toggles the current-time view between visible and invisible and flips timeHidden to
 * match.
 */
package com.SolsaZa.Ilissa;

import android.view.View;

final class Audio117127_TimeBlinkRunnable implements Runnable {

	final Audio117127 activity;
	
	Audio117127_TimeBlinkRunnable(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.currentTimeView != null) {
			if (activity.timeHidden)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			// The flag flips only when the view exists, so it stays in step with the view's
			// visibility.
			activity.timeHidden = !activity.timeHidden;
		}
	}

}
