package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadDialogCancelListener implements DialogInterface.OnCancelListener {

	final Audio117127 activity;
	
	LoadDialogCancelListener(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}

}
