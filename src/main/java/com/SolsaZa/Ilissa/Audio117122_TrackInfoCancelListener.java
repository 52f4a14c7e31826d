/*
 * Clears the activity's track-info showing flag when the info dialog is cancelled, the same as its
 * OK button does.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117122_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio117122 activity;

    Audio117122_TrackInfoCancelListener(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
