package com.SolsaZa.Ilissa;

import android.content.Context;

/**
 * What a full-screen ad leaves behind for its close: the context to resume audio with, and the audio
 * item to resume when the ad paused it.
 */
class InterstitialHelperBase {
    static Context pendingContext;
    static boolean resumeAudioAfterAd;
    static boolean audioPausedByAd;
    static AudioItem pendingAudioItem;

    // Only audio that the ad paused is resumed
    static void prepareAudioResume(Context context) {
        if (!audioPausedByAd) {
            pendingAudioItem = null;
        }
    }
}
