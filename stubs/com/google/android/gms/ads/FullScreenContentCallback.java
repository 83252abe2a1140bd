// Stand-in for com.google.android.gms.ads.FullScreenContentCallback (Google Mobile Ads SDK 20.x,
// not served at a fitting version). Callbacks of a shown full-screen ad; since the ads stand-in
// never fills, no ad is ever shown and nothing calls them.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdImpression() {
    }

    public void onAdShowedFullScreenContent() {
    }
}
