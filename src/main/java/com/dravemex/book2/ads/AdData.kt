/*
 * Holds one native ad slot and a display counter. A count of -1 means the slot has no ad yet, and
 * 0 means an ad was set but not yet opened. The listener from getAdLoaderListener passes close and
 * failure events on to the slot's AdListener. release destroys the ad and drops both listeners.
 */
package com.dravemex.book2.ads

import com.google.android.gms.ads.AdListener as GmsAdListener
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import java.util.Date

class AdData(private var showCount: Int = -1) {
    private var nativeAd: NativeAd? = null
    private var listener: AdListener? = null
    private var adLoaderListener: GmsAdListener? = null
    fun getAdLoaderListener(): GmsAdListener {
        // Built once and cached; after release clears it, the next call builds a new one.
        if (adLoaderListener == null) adLoaderListener = object : GmsAdListener() {
            override fun onAdClosed() {
                super.onAdClosed()
                listener?.onAdClosed(this@AdData)
            }

            override fun onAdFailedToLoad(adError: LoadAdError) {
                // Stamping the failure time makes AdCooldown.canLoadAd refuse new requests for 10
                // seconds.
                AdCooldown.setLastFailTime(Date().time)
                super.onAdFailedToLoad(adError)
                listener?.onAdFailed(this@AdData)
            }

            override fun onAdOpened() {
                super.onAdOpened()
                showCount++
            }

        }
        return adLoaderListener!!
    }

    fun setNativeAd(nativeAd: NativeAd?) {
        this.nativeAd = nativeAd
        showCount = if (nativeAd == null) -1 else 0
    }

    fun release() {
        nativeAd?.destroy()
        nativeAd = null
        listener = null
        adLoaderListener = null
    }

    fun getListener(): AdListener? = listener

    fun getNativeAd(): NativeAd? = nativeAd

    fun getShowCount(): Int = showCount

    fun setListener(listener: AdListener?) {
        this.listener = listener
    }

    fun setShowCount(showCount: Int) {
        this.showCount = showCount
    }
}
