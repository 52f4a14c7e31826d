/*
 * Clears showingTrackInfo when the dialog's button is pressed; together with the cancel listener,
 * both ways out of the dialog reset the flag.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117121_TrackInfoOkListener implements DialogInterface.OnClickListener {
    final Audio117121 activity;

    Audio117121_TrackInfoOkListener(Audio117121 owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
