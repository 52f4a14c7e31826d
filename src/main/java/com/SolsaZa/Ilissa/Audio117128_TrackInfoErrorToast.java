/*
 * When run, removes the loading dialog and shows a long toast saying the track info could not be
 * obtained.
 */
package com.SolsaZa.Ilissa;

import android.widget.Toast;

final class Audio117128_TrackInfoErrorToast implements Runnable {

	final Audio117128 activity;
	
	Audio117128_TrackInfoErrorToast(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio117128.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
