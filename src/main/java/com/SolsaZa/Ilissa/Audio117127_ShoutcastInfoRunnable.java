/*
 * When run, closes the loading dialog, fills the activity's track info from the item and load
 * result, then opens the track info dialog.
 */
package com.SolsaZa.Ilissa;

final class Audio117127_ShoutcastInfoRunnable implements Runnable {
    final Audio117127 activity;
    final AudioItem item;
    final LoadResult loadResult;

    Audio117127_ShoutcastInfoRunnable(Audio117127 owner, AudioItem audioItem, LoadResult result) {
        activity = owner;
        item = audioItem;
        loadResult = result;
    }

    @Override
    public final void run() {
        activity.removeDialog(Audio117127.DIALOG_TRACK_INFO_LOAD_PROGRESS);
        activity.setTrackInfo(item, loadResult);
        // The pending item is cleared and the dialog marked as showing before showDialog opens it.
        activity.pendingItem = null;
        activity.showingTrackInfo = true;
        activity.showDialog(Audio117127.DIALOG_TRACK_INFO);
    }
}
