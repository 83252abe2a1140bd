// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK 20.x). The SDK is not
// served at a version with the nativead/interstitial packages, and it is an ad service: this
// stand-in only carries the request object the app builds (AdRequest.Builder().build()) and the
// no-fill error code that every load of the stand-in reports.
package com.google.android.gms.ads;

public class AdRequest {
    /** The ad request was successful, but no ad was returned due to lack of ad inventory. */
    public static final int ERROR_CODE_NO_FILL = 3;

    protected AdRequest(Builder builder) {
    }

    /**
     * Has none of the SDK builder's setters such as addKeyword, so every request is the same.
     */
    public static class Builder {
        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
