package com.SolsaZa.Ilissa;

import android.widget.Toast;

final class TrackInfoErrorToastLegacy implements Runnable {
    final Audio117122 activity;

    TrackInfoErrorToastLegacy(Audio117122 owner) {
        activity = owner;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
