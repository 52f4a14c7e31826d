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
	public final void onTrackInfo(TrackInfo i) {
		activity.removeDialog(Audio117127.DIALOG_TRACK_INFO_LOAD_PROGRESS);
		activity.pendingInfoTask = null;
		activity.trackInfoTitle = item.getTitle();
		if (i != null) {
			activity.trackInfoArtist = i.getArtist();
			activity.trackInfoAlbum = i.getAlbum();
			activity.trackInfoYear = i.getYear();
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.getDescription();
		activity.pendingItem = null;
		activity.showingTrackInfo = true;
		activity.trackInfoScrollY = 0;
		activity.showDialog(Audio117127.DIALOG_TRACK_INFO);
	}

}
