/*
 * Turns tag data read for one item into the activity's info fields. It removes dialog 3, clears
 * the load task and the pending item, resets the scroll offset and shows dialog 2.
 */
package com.SolsaZa.Ilissa;

final class Audio117122_TrackTagCallback implements TrackInfoListener {
    final Audio117122 activity;
    final AudioItem item;

    Audio117122_TrackTagCallback(Audio117122 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        activity.loadTask = null;
        activity.infoTitle = item.getTitle();
        // A null result still shows the dialog, with artist, album and year blank; the title and
        // description always come from the item, never from the tag.
        if (info != null) {
            activity.infoArtist = info.getArtist();
            activity.infoAlbum = info.getAlbum();
            activity.infoYear = info.getYear();
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Tag data never carries stream info, so that field is blanked.
        activity.infoShoutcast = "";
        activity.infoDescription = item.getDescription();
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.pendingItem = null;
        activity.showDialog(2);
    }
}
