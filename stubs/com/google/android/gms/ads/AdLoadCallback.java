// Stand-in for com.google.android.gms.ads.AdLoadCallback (Google Mobile Ads SDK 20.x, not served at
// a fitting version). Base of the load callbacks of full-screen formats such as
// InterstitialAdLoadCallback.
package com.google.android.gms.ads;

public abstract class AdLoadCallback<AdT> {
    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError adError) {
    }
}
