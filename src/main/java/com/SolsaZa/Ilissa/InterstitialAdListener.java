/*
 * Relays interstitial ad events to an InterstitialLoader: load success and failure both end
 * loading, and failure or close also drop the loader's ad. On close it reads static state in
 * InterstitialHelperBase to restart a paused audio item through AudioService before handing
 * control back.
 */
package com.SolsaZa.Ilissa;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;

final class InterstitialAdListener extends AdListener {
    final InterstitialLoader owner;
    InterstitialAdListener(InterstitialLoader owner) {
        this.owner = owner;
    }

    @Override
    public void onAdLoaded() {
        this.owner.onLoadFinished();
    }

    @Override
    public void onAdFailedToLoad(int  errorCode) {
        this.owner.onLoadFinished();
        // The ad is nulled before handleLoadFailure runs, so the failure handler sees no ad.
        this.owner.interstitialAd = null;
        this.owner.handleLoadFailure();
    }

    @Override
    public void onAdClosed() {
        this.owner.interstitialAd = null;

        // Resume audio that was playing before the ad, if there is a context to do it with.
        final Context audioPauser = InterstitialHelperBase.pendingContext;
        if (audioPauser != null && InterstitialHelperBase.resumeAudioAfterAd) {
            InterstitialHelperBase.prepareAudioResume(audioPauser);
            if (InterstitialHelperBase.pendingAudioItem != null) {
                final Intent resumeAudio = new Intent("com.SolsaZa.Ilissa.audio.action.PLAY_IF_PAUSED", null,
                        audioPauser, AudioService.class);
                resumeAudio.putExtra("com.SolsaZa.Ilissa.extra.AUDIO_ITEM", InterstitialHelperBase.pendingAudioItem);
                audioPauser.startService(resumeAudio);
                // Cleared after sending so a later close cannot replay the same item.
                InterstitialHelperBase.pendingAudioItem = null;
            } else {
                InterstitialHelperBase.audioPausedByAd = false;
            }
        }
        // Dropped on every close, even when resuming is off.
        InterstitialHelperBase.pendingContext = null;

        this.owner.handleAdClosed();
    }
}
