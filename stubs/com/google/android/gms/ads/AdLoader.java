// Stand-in for com.google.android.gms.ads.AdLoader (Google Mobile Ads SDK 20.x, not served at a
// fitting version). Google Mobile Ads is an ad service with no server here, so loadAd reports no
// fill: the AdListener's onAdFailedToLoad gets a LoadAdError (AdRequest.ERROR_CODE_NO_FILL) on the
// main thread, as the SDK delivers its callbacks, and the native-ad listener is never called.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    private final AdListener adListener;

    AdLoader(Builder builder) {
        this.adListener = builder.adListener;
    }

    public void loadAd(AdRequest adRequest) {
        new Handler(Looper.getMainLooper()).post(() -> {
            // A loader built without withAdListener reports nothing on load.
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(
                        AdRequest.ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads"));
            }
        });
    }

    public static class Builder {
        /**
         * Kept but never read: a load sends nothing anywhere, while the SDK's AdLoader uses the
         * context and ad unit to request an ad.
         */
        private final Context context;
        private final String adUnitId;
        private AdListener adListener;
        private NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener;

        public Builder(Context context, String adUnitId) {
            this.context = context;
            this.adUnitId = adUnitId;
        }

        public Builder forNativeAd(NativeAd.OnNativeAdLoadedListener listener) {
            this.nativeAdLoadedListener = listener;
            return this;
        }

        public Builder withAdListener(AdListener listener) {
            this.adListener = listener;
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
