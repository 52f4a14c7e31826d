package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadClickListenerLegacy implements DialogInterface.OnClickListener {
    final Audio117122 activity;

    LoadClickListenerLegacy(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
