package com.SolsaZa.Ilissa;

final class TrackInfoRunnable implements Runnable {
    final Audio117121 activity;
    final AudioItem item;

    TrackInfoRunnable(Audio117121 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.finishTrackInfoTask();
        activity.resetTrackInfoScroll();
        activity.trackInfoTitle = item.getTitle();
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoSource = item.getSource();
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
