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
		if (activity.currentTimeView != null) {
			if (activity.dialogShown)
				activity.currentTimeView.setVisibility(View.VISIBLE);
			else
				activity.currentTimeView.setVisibility(View.INVISIBLE);
			activity.dialogShown = !activity.dialogShown;
		}
	}

}
