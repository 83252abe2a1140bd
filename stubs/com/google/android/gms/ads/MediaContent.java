// Stand-in for com.google.android.gms.ads.MediaContent (Google Mobile Ads SDK 20.x, not served at a
// fitting version). The media of a native ad, read for its aspect ratio.
package com.google.android.gms.ads;

/**
 * The SDK interface also has video and duration getters.
 */
public interface MediaContent {
    float getAspectRatio();
}
