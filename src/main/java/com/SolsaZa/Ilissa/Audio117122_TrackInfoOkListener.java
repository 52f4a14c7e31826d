/*
 * Clears the activity's track-info showing flag when the info dialog's button is clicked, the same
 * as the cancel listener.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117122_TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio117122 activity;

    Audio117122_TrackInfoOkListener(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
