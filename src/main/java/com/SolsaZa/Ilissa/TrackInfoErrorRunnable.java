package com.SolsaZa.Ilissa;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio117127 activity;
	
	TrackInfoErrorRunnable(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
