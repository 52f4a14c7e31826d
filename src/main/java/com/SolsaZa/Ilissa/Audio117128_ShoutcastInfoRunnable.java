/*
 * When run, removes the loading dialog, fills the activity's track info from the item and load
 * result, clears the pending item and opens the track info dialog.
 */
package com.SolsaZa.Ilissa;

final class Audio117128_ShoutcastInfoRunnable implements Runnable {

	final Audio117128 activity;
	final AudioItem item;
	final LoadResult loadResult;

	Audio117128_ShoutcastInfoRunnable(Audio117128 activity, AudioItem item, LoadResult loadResult) {
		super();
		this.activity = activity;
		this.item = item;
		this.loadResult = loadResult;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio117128.DIALOG_GETTING_TRACK_INFO);
		Audio117128.fillTrackInfo(activity, item, loadResult);
		Audio117128.clearTrackInfoItem(activity);
		// Marked as showing before showDialog opens it.
		activity.showingTrackInfo = true;
		activity.showDialog(Audio117128.DIALOG_TRACK_INFO);
	}

}
