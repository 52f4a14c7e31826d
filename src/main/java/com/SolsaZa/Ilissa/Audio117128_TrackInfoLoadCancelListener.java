/*
 * Cancelling the loading dialog cancels the running load task, resets the saved scroll offset,
 * clears the task and removes the dialog.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117128_TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {

	final Audio117128 activity;
	
	Audio117128_TrackInfoLoadCancelListener(Audio117128 activity) {
		super();
		this.activity = activity;
	}

	@Override
	public final void onCancel(DialogInterface dialog) {
		// Without a load task nothing is done, not even removeDialog.
		if (activity.loadTask != null) {
			activity.loadTask.cancel(true);
			Audio117128.resetTrackInfoScroll(activity);
			Audio117128.clearLoadTask(activity);
			activity.removeDialog(Audio117128.DIALOG_GETTING_TRACK_INFO);
		}
	}

}
