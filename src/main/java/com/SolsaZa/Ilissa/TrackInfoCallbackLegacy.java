package com.SolsaZa.Ilissa;

final class TrackInfoCallbackLegacy implements TrackInfoListener {
    final Audio117122 activity;
    final AudioItem item;

    TrackInfoCallbackLegacy(Audio117122 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.finishTrackInfoTask();
        activity.infoTitle = item.getTitle();
        if (info != null) {
            activity.infoArtist = info.getArtist();
            activity.infoAlbum = info.getAlbum();
            activity.infoYear = info.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoShoutcast = "";
        activity.infoSource = item.getSource();
        activity.updateTrackInfoText();
        activity.showingTrackInfo = true;
        activity.resetTrackInfoScroll();
        activity.showDialog(2);
    }
}
