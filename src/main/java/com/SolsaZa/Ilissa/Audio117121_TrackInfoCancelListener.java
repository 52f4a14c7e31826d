/*
 * On cancel of the dialog it is attached to, clears showingTrackInfo, so the flag matches what is
 * on screen.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117121_TrackInfoCancelListener implements DialogInterface.OnCancelListener {
    final Audio117121 activity;

    Audio117121_TrackInfoCancelListener(Audio117121 owner) {
        activity = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
