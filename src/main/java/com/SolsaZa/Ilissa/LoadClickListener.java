package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadClickListener implements DialogInterface.OnClickListener {
    final Audio117121 activity;

    LoadClickListener(Audio117121 owner) {
        activity = owner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.showingTrackInfo = false;
    }
}
