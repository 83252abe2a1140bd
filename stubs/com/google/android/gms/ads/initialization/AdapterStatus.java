// Stand-in for com.google.android.gms.ads.initialization.AdapterStatus (Google Mobile Ads SDK
// 20.x, not served at a fitting version). The initialisation result of one mediation adapter.
package com.google.android.gms.ads.initialization;

/**
 * Lacks the SDK's getInitializationState and its State enum.
 */
public interface AdapterStatus {
    String getDescription();

    int getLatency();
}
