/*
 * Receives tag data read for one item and shows it. It removes the loading dialog and drops the
 * pending task. It then copies the item's title and description plus the tags into the activity's
 * track info fields and opens the info dialog scrolled to the top.
 */
package com.SolsaZa.Ilissa;

final class Audio117127_TrackTagCallback implements TrackInfoListener {

	final Audio117127 activity;
	final AudioItem item;

	Audio117127_TrackTagCallback(Audio117127 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio117127.DIALOG_TRACK_INFO_LOAD_PROGRESS);
		activity.pendingInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		// A null result still opens the dialog, with empty artist, album and year instead of
		// nulls.
		if (info != null) {
			activity.trackInfoArtist = info.getArtist();
			activity.trackInfoAlbum = info.getAlbum();
			activity.trackInfoYear = info.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		// Tag results never fill the shoutcast field; it is blanked here.
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.pendingItem = null;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio117127.DIALOG_TRACK_INFO);
	}

}
