/*
 * Shows track info for an item without reading any tags. It removes the loading dialog and clears
 * the pending task and scroll offset. The title and description come from the item, every tag
 * field is left empty, and the info dialog opens.
 */
package com.SolsaZa.Ilissa;

final class Audio117127_UntaggedTrackInfoRunnable implements Runnable {

	final Audio117127 activity;
	final AudioItem item;

	Audio117127_UntaggedTrackInfoRunnable(Audio117127 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(Audio117127.DIALOG_TRACK_INFO_LOAD_PROGRESS);
		activity.pendingInfoTask = null;
		activity.trackInfoScrollY = 0;
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.pendingItem = null;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio117127.DIALOG_TRACK_INFO);
	}

}
