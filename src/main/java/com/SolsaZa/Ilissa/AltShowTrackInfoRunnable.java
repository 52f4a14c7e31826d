package com.SolsaZa.Ilissa;

final class AltShowTrackInfoRunnable implements Runnable {

	final Audio117128 activity;
	final AudioItem item;

	AltShowTrackInfoRunnable(Audio117128 activity, AudioItem item) {
		super();
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.dismissLoadingAlert();
		activity.finishTrackInfoLoading();
		activity.trackInfoTitle = item.getTitle();
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoUrl = item.getDisplayUrl();
		activity.getTrackLabels();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

}
