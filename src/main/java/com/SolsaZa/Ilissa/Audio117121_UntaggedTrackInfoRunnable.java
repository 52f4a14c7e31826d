/*
 * Shows track info for an item that has no tags. Every field is blank except the title and
 * description, which come from the item. The loading dialog 3 is replaced by dialog 2. The scroll
 * is reset before the fields are filled.
 */
package com.SolsaZa.Ilissa;

final class Audio117121_UntaggedTrackInfoRunnable implements Runnable {
    final Audio117121 activity;
    final AudioItem item;

    Audio117121_UntaggedTrackInfoRunnable(Audio117121 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio117121.clearMetadataLoader(activity);
        Audio117121.resetTrackInfoScroll(activity);
        activity.trackInfoTitle = item.getTitle();
        // Blanking these stops values from an earlier track staying in the dialog.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.getDescription();
        Audio117121.clearPendingItem(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
