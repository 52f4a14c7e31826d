/*
 * Shows stream track info. It removes dialog 3, fills the info fields from the load result, resets
 * the scroll offset, marks the info as showing and then shows dialog 2.
 */
package com.SolsaZa.Ilissa;

final class Audio117122_ShoutcastInfoRunnable implements Runnable {
    final Audio117122 activity;
    final AudioItem item;
    final LoadResult loadResult;

    Audio117122_ShoutcastInfoRunnable(Audio117122 owner, AudioItem audioItem, LoadResult result) {
        activity = owner;
        item = audioItem;
        loadResult = result;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.setStreamTrackInfo(item, loadResult);
        // The offset is reset so the scroll restorer puts newly shown info at its top.
        activity.infoScrollY = 0;
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
