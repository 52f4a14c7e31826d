package com.SolsaZa.Ilissa;

final class Audio117121_ShoutcastInfoRunnable implements Runnable {
    final Audio117121 owner;
    final AudioItem item;
    final LoadResult callback;

    Audio117121_ShoutcastInfoRunnable(Audio117121 audioActivity, AudioItem AudioItem, LoadResult loadResult) {
        this.owner = audioActivity;
        this.item = AudioItem;
        this.callback = loadResult;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio117121.fillTrackInfo(owner, this.item, this.callback);
        Audio117121.clearPendingItem(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
