/*
 * Shows track info for an item without reading any tags. It removes the loading dialog and clears
 * the load task and scroll offset. The title and description come from the item with every tag
 * field empty, then the pending item is cleared and the info dialog opens.
 */
package com.SolsaZa.Ilissa;

final class Audio117128_UntaggedTrackInfoRunnable implements Runnable {

	final Audio117128 activity;
	final AudioItem item;

	Audio117128_UntaggedTrackInfoRunnable(Audio117128 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio117128.DIALOG_GETTING_TRACK_INFO);
		Audio117128.clearLoadTask(activity);
		Audio117128.resetTrackInfoScroll(activity);
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		Audio117128.clearTrackInfoItem(activity);
		activity.showingTrackInfo = true;
		activity.showDialog(Audio117128.DIALOG_TRACK_INFO);
	}

}
