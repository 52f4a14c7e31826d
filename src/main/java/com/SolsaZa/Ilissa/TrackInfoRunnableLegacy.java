package com.SolsaZa.Ilissa;

final class TrackInfoRunnableLegacy implements Runnable {
    final Audio117122 activity;
    final AudioItem item;

    TrackInfoRunnableLegacy(Audio117122 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.pendingItem = null;
        activity.infoTitle = item.getTitle();
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
