package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadTaskCancelListener implements DialogInterface.OnCancelListener {

	final Audio117127 activity;
	
	LoadTaskCancelListener(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		if (activity.pendingInfoTask != null) {
			activity.pendingInfoTask.cancel(true);
			activity.trackInfoScrollY = 0;
			activity.pendingInfoTask = null;
			activity.removeDialog(3);
		}
	}

}
