/*
 * Clears the activity's showingTrackInfo flag when the track info dialog is cancelled, for example
 * with the back key.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117128_TrackInfoCancelListener implements DialogInterface.OnCancelListener {

	final Audio117128 activity;
	
	Audio117128_TrackInfoCancelListener(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}

}
