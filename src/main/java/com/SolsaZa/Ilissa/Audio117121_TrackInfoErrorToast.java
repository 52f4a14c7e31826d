/*
 * Removes dialog 3 and shows a long toast with unable_to_get_track_info; Toast needs a thread with
 * a Looper, normally the UI thread.
 */
package com.SolsaZa.Ilissa;

import android.widget.Toast;

final class Audio117121_TrackInfoErrorToast implements Runnable {
    final Audio117121 activity;

    Audio117121_TrackInfoErrorToast(Audio117121 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
