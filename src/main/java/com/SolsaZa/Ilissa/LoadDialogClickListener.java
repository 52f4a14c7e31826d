package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadDialogClickListener implements DialogInterface.OnClickListener {

	final Audio117127 activity;
	
	LoadDialogClickListener(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		activity.showingTrackInfo = false;
	}

}
