// Stand-in for the Google Mobile Ads SDK's InterstitialAd (not available here): only the type of
// InterstitialLoader's interstitialAd field. No ad is ever loaded.
package com.google.android.gms.ads;

public final class InterstitialAd {
}
