/*
 * Clears the activity's showingTrackInfo flag when the track info dialog's button is clicked, as
 * the cancel listener does.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117128_TrackInfoOkListener implements DialogInterface.OnClickListener {

	final Audio117128 activity;
	
	Audio117128_TrackInfoOkListener(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}

}
