/*
 * MediaView that stores the ad media's aspect ratio for subclasses to read, holding 0 when none is
 * given.
 */
package com.dravemex.book2.common.view.ads

import android.content.Context
import android.util.AttributeSet
import com.google.android.gms.ads.nativead.MediaView

open class NativeAdBaseMediaView : MediaView {

    protected var aspectRatio: Float = 0.0f

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    fun setAspectRatio(aspectRatio: Float?) {
        this.aspectRatio = aspectRatio ?: 0.0f
    }
}
