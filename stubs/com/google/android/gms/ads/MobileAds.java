// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK 20.x, not served at a
// fitting version). There are no mediation adapters in the stand-in, so initialisation completes
// at once with an empty adapter map; the listener runs on the main thread, as the SDK calls it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;
import java.util.Map;

public class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final Map<String, AdapterStatus> adapters = Collections.emptyMap();
        final InitializationStatus status = () -> adapters;
        // With a null listener nothing happens at all, and the context is never read, whereas the
        // SDK starts initialising either way.
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(status));
        }
    }
}
