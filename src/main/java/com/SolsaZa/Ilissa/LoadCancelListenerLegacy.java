package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class LoadCancelListenerLegacy implements DialogInterface.OnCancelListener {
    final Audio117122 activity;

    LoadCancelListenerLegacy(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.showingTrackInfo = false;
    }
}
