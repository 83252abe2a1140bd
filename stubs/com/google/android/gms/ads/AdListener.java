// Stand-in for com.google.android.gms.ads.AdListener (Google Mobile Ads SDK 20.x, not served at a
// fitting version). The ad-event callbacks the app overrides; the stand-in AdLoader calls
// onAdFailedToLoad, since no ad ever fills.
package com.google.android.gms.ads;

/**
 * Lacks the SDK's onAdLoaded, onAdClicked and onAdImpression callbacks.
 */
public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }

    public void onAdOpened() {
    }
}
