package com.SolsaZa.Ilissa;

import com.google.android.gms.ads.InterstitialAd;

/**
 * Loads a network's full-screen ad; InterstitialAdListener reports the load and the close back to it.
 */
abstract class InterstitialLoader {
    InterstitialAd interstitialAd;

    abstract void onLoadFinished();

    abstract void handleLoadFailure();

    abstract void handleAdClosed();
}
