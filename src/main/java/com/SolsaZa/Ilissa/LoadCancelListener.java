package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio117121 activity;

    LoadCancelListener(Audio117121 owner) {
        activity = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
