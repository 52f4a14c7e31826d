package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class InfoOkListener implements DialogInterface.OnClickListener {

	final Audio117128 activity;
	
	InfoOkListener(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}

}
