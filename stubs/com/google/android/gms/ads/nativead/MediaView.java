// Stand-in for com.google.android.gms.ads.nativead.MediaView (Google Mobile Ads SDK 20.x, not
// served at a fitting version). A plain FrameLayout: with no ad ever filling, there is no media to
// show in it.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Lacks the SDK's setMediaContent and setImageScaleType, so it never shows ad media.
 */
public class MediaView extends FrameLayout {
    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
