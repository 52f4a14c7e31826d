package com.SolsaZa.Ilissa;

import android.view.View;

final class AltControlBlinkRunnable implements Runnable {

	final Audio117128 activity;
	
	AltControlBlinkRunnable(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		if (activity.timeCurrentView != null) {
			if (activity.bindPending)
				activity.timeCurrentView.setVisibility(View.VISIBLE);
			else
				activity.timeCurrentView.setVisibility(View.INVISIBLE);
			activity.bindPending = !activity.bindPending;
		}
	}

}
