/*
 * When dialog 3 is cancelled, it cancels the running load task and clears the pending item and the
 * task reference.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117122_TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio117122 activity;

    Audio117122_TrackInfoLoadCancelListener(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        // The null check makes a cancel with no load running do nothing, and clearing loadTask
        // makes a second cancel do nothing as well.
        if (activity.loadTask != null) {
            activity.loadTask.cancel(true);
            activity.pendingItem = null;
            activity.loadTask = null;
            activity.removeDialog(3);
        }
    }
}
