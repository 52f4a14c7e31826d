/*
 * When run, removes the track info loading dialog and shows a long toast saying the track info
 * could not be obtained.
 */
package com.SolsaZa.Ilissa;

import android.widget.Toast;

final class Audio117127_TrackInfoErrorToast implements Runnable {

	final Audio117127 activity;
	
	Audio117127_TrackInfoErrorToast(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio117127.DIALOG_TRACK_INFO_LOAD_PROGRESS);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
