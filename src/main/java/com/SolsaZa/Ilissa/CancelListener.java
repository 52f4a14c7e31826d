package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener {

	final Audio117128 activity;
	
	CancelListener(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		activity.showingTrackInfo = false;
	}

}
