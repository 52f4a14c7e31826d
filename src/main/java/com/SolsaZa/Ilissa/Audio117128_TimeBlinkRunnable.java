/*
 * Each run toggles the current-time view between visible and invisible and flips timeHidden to
 * match.
 */
package com.SolsaZa.Ilissa;

import android.view.View;

final class Audio117128_TimeBlinkRunnable implements Runnable {

	final Audio117128 activity;
	
	Audio117128_TimeBlinkRunnable(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.timeHidden)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			// Flipped only when the view exists, so the flag stays in step with the view's
			// visibility.
			activity.timeHidden = !activity.timeHidden;
		}
	}

}
