/*
 * Called with a track's tags. Fills the track info fields: title and description always come from
 * the item, and the Shoutcast field is always blank. Artist, album and year come from the tags, or
 * are blank when info is null. It then swaps loading dialog 3 for info dialog 2, setting
 * showingTrackInfo and resetting the scroll first.
 */
package com.SolsaZa.Ilissa;

final class Audio117121_TrackTagCallback implements TrackInfoListener {
    final Audio117121 activity;
    final AudioItem item;

    Audio117121_TrackTagCallback(Audio117121 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        activity.removeDialog(3);
        Audio117121.clearMetadataLoader(activity);
        activity.trackInfoTitle = item.getTitle();
        // Blank strings for null info stop values from an earlier track showing up in the dialog.
        if (info != null) {
            activity.trackInfoArtist = info.getArtist();
            activity.trackInfoAlbum = info.getAlbum();
            activity.trackInfoYear = info.getYear();
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio117121.clearPendingItem(activity);
        activity.showingTrackInfo = true;
        Audio117121.resetTrackInfoScroll(activity);
        activity.showDialog(2);
    }
}
