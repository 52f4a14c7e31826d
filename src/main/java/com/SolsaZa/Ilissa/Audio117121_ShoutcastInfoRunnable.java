/*
 * Replaces the loading dialog (3) with the track info dialog (2), filled from the item and its
 * load result. The pending item is cleared and showingTrackInfo is set before showDialog, so the
 * flag is already true while the dialog is up.
 */
package com.SolsaZa.Ilissa;

final class Audio117121_ShoutcastInfoRunnable implements Runnable {
    final Audio117121 owner;
    final AudioItem item;
    final LoadResult loadResult;

    Audio117121_ShoutcastInfoRunnable(Audio117121 audioActivity, AudioItem audioItem, LoadResult loadResult) {
        this.owner = audioActivity;
        this.item = audioItem;
        this.loadResult = loadResult;
    }

    @Override
    public final void run() {
        // removeDialog, unlike dismissDialog, drops the cached dialog, so the next showDialog(3)
        // builds it again.
        owner.removeDialog(3);
        Audio117121.fillTrackInfo(owner, this.item, this.loadResult);
        Audio117121.clearPendingItem(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
