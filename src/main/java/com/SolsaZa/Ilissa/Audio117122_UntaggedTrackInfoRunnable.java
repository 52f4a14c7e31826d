/*
 * Shows info for an item read without tags. It removes dialog 3, clears the load task and the
 * pending item, and takes the title and description from the item. The tag and stream fields are
 * blanked, the scroll offset is reset and dialog 2 is shown.
 */
package com.SolsaZa.Ilissa;

final class Audio117122_UntaggedTrackInfoRunnable implements Runnable {
    final Audio117122 activity;
    final AudioItem item;

    Audio117122_UntaggedTrackInfoRunnable(Audio117122 owner, AudioItem audioItem) {
        activity = owner;
        item = audioItem;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        // These fields match what the tag callback sets for a null result.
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
