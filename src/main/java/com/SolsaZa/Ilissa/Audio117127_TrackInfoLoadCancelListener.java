/*
 * Cancelling the loading dialog cancels the pending info task, resets the saved scroll offset,
 * drops the task and removes the dialog.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117127_TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {

	final Audio117127 activity;
	
	Audio117127_TrackInfoLoadCancelListener(Audio117127 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// With no pending task nothing is done, not even removeDialog.
		if (activity.pendingInfoTask != null) {
			activity.pendingInfoTask.cancel(true);
			activity.trackInfoScrollY = 0;
			activity.pendingInfoTask = null;
			activity.removeDialog(Audio117127.DIALOG_TRACK_INFO_LOAD_PROGRESS);
		}
	}

}
