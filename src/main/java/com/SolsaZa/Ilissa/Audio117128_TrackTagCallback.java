/*
 * Receives tag data read for one item and shows it. It removes the loading dialog and clears the
 * load task, then copies the item's title and description plus the tags into the activity's track
 * info fields. Finally it clears the pending item and opens the info dialog scrolled to the top.
 */
package com.SolsaZa.Ilissa;

final class Audio117128_TrackTagCallback implements TrackInfoListener {

	final Audio117128 activity;
	final AudioItem item;

	Audio117128_TrackTagCallback(Audio117128 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(Audio117128.DIALOG_GETTING_TRACK_INFO);
		Audio117128.clearLoadTask(activity);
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
		Audio117128.clearTrackInfoItem(activity);
		activity.showingTrackInfo = true;
		Audio117128.resetTrackInfoScroll(activity);
		activity.showDialog(Audio117128.DIALOG_TRACK_INFO);
	}

}
