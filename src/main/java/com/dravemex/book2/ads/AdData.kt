package com.dravemex.book2.ads

import com.google.android.gms.ads.c
import com.google.android.gms.ads.m_2
import com.google.android.gms.ads.nativead.b
import java.util.Date

/**
 * showCount is -1 while no native ad is held, and 0 once one is set.
 */
data class AdData(private var showCount: Int = -1) {
    private var nativeAd: b? = null
    private var listener: AdListener? = null
    private var fullScreenCallback: c? = null
    fun getFullScreenCallback(): c {
        // Created once and reused until release() clears it.
        if (fullScreenCallback == null) fullScreenCallback = object : c() {
            override fun g() {
                super.g()
                listener?.onAdClosed(this@AdData)
            }

            override fun h(adError: m_2) {
                // A failure records the time, so AdCooldown holds back new requests for 10
                // seconds.
                AdCooldown.setLastShownTime(Date().time)
                super.h(adError)
                listener?.onAdFailed(this@AdData)
            }

            override fun k() {
                super.k()
                showCount++
            }

        }
        return fullScreenCallback!!
    }

    fun setNativeAd(nativeAd: b?) {
        this.nativeAd = nativeAd
        showCount = if (nativeAd == null) -1 else 0
    }

    /**
     * Once listener is cleared, a callback object still held elsewhere no longer reaches the
     * manager.
     */
    fun release() {
        nativeAd?.a()
        nativeAd = null
        listener = null
        fullScreenCallback = null
    }

    fun getListener(): AdListener? = listener

    fun getNativeAd(): b? = nativeAd

    fun getShowCount(): Int = showCount

    fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    fun setShowCount(showCount: Int) {
        this.showCount = showCount
    }
}
