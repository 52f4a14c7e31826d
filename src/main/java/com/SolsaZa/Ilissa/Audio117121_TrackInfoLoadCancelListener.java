/*
 * When the loading dialog is cancelled, stops the metadata loader, resets the track info scroll,
 * clears the loader and removes dialog 3. All of this is skipped if no loader is set.
 */
package com.SolsaZa.Ilissa;

import android.content.DialogInterface;

final class Audio117121_TrackInfoLoadCancelListener implements DialogInterface.OnCancelListener {
    final Audio117121 activity;

    Audio117121_TrackInfoLoadCancelListener(Audio117121 owner) {
        activity = owner;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (activity.metadataLoader != null) {
            activity.metadataLoader.cancel(true);
            Audio117121.resetTrackInfoScroll(activity);
            Audio117121.clearMetadataLoader(activity);
            activity.removeDialog(3);
        }
    }
}
