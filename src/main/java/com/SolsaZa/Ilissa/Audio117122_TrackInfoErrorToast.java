/*
 * Removes dialog 3 and shows a long toast saying track info could not be obtained; it leaves the
 * loading state alone.
 */
package com.SolsaZa.Ilissa;

import android.widget.Toast;

final class Audio117122_TrackInfoErrorToast implements Runnable {
    final Audio117122 activity;

    Audio117122_TrackInfoErrorToast(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
