// Stand-in for the Google Mobile Ads SDK's AdListener (not available here): only the callbacks
// InterstitialAdListener overrides. No ad is ever loaded, so nothing calls them.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
