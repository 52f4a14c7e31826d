/*
 * Reads the player type from the default shared preferences under "playerType". A missing value,
 * or a name PlayerType does not have, gives STREAM.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;
import android.preference.PreferenceManager;

/** The user's podcast settings. */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("playerType", PlayerType.STREAM.name());
        try {
            return PlayerType.valueOf(name);
        } catch (IllegalArgumentException e) {
            return PlayerType.STREAM;
        }
    }
}
