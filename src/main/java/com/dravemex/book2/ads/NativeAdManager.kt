/*
 * Keeps a synchronized list of AdData slots as a cache of native ads and hands them out one at a
 * time. loadAd appends an empty slot and starts one request. adLoadCallback fills the first empty
 * slot, and adListener removes a slot when it fails or closes. pollNativeAd returns the first
 * loaded ad, drops over-shown or blank ones, and tops the cache up by loading. List and loading
 * changes happen under the list's own lock, and getInstance gives one shared instance.
 */
package com.dravemex.book2.ads

import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.nativead.NativeAd
import com.dravemex.book2.SApplication
import com.dravemex.book2.common.ext.createAdRequest
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.RemoteConfigValues
import java.util.Collections

class NativeAdManager {
    private val ads = Collections.synchronizedList(mutableListOf<AdData>())
    private var loading = false

    /**
     * Counts slots that hold an ad with a non-blank headline; empty slots, with a count of -1, are
     * excluded.
     */
    private fun countValidAds() = ads.count {
        it.getShowCount() >= 0 && it.getNativeAd() != null && !it.getNativeAd()?.headline.isNullOrBlank()
    }

    fun pollNativeAd(): NativeAd? {
        synchronized(ads) {
            val maxNativeCache = RemoteConfigValues.maxNativeCache
            if (maxNativeCache > 0) {
                // Only loaded slots qualify, since an empty slot keeps a count of -1 until
                // setNativeAd sets it to 0.
                val ad = ads.firstOrNull { it.getShowCount() >= 0 }
                if (ad == null) {
                    loadAd()
                    return null
                }
                // Drop ads that were shown too often or have no content, then try the next one.
                if (ad.getShowCount() > RemoteConfigValues.maxDisplayedNativeAds || ad.getNativeAd() == null || ad.getNativeAd()?.headline.isNullOrBlank()) {
                    ads.remove(ad)
                    ad.release()
                    // The recursion ends when a usable ad is found, or when no loaded slot
                    // remains, which then starts a load.
                    return pollNativeAd()
                }
                // A count of 0 stays 0 here; counting starts only after onAdOpened has raised it.
                if (ad.getShowCount() > 0) ad.setShowCount(ad.getShowCount() + 1)
                // Example: with maxNativeCache 2 and 2 valid ads, another load starts, so the
                // cache can reach 3.
                if (countValidAds() <= maxNativeCache) loadAd()
                return ad.getNativeAd()
            }
            return null
        }
    }

    fun loadAd() {
        synchronized(ads) {
            if (loading) return
            val app = SApplication.instanceSafe ?: return
            if (!AdCooldown.canLoadAd()) return
            AdCooldown.setLastFailTime(0)
            val data = AdData()
            data.setListener(adListener)
            ads += data
            loading = true
            try {
                val callback = data.getAdLoaderListener()
                val adUnitId = RemoteConfigValues.nativeAdUnitId
                AdLoader.Builder(app, adUnitId).apply {
                    withAdListener(callback)
                    forNativeAd(adLoadCallback)
                }.build().loadAd(createAdRequest())
            } catch (e: Exception) {
                loading = false
                Analytics.logException(e)
            }
        }
    }

    // Puts a loaded ad into the first empty slot, or destroys it when no slot is waiting.
    private val adLoadCallback by lazy {
        NativeAd.OnNativeAdLoadedListener { nativeAd ->
            synchronized(ads) {
                loading = false
                val freeSlot = ads.firstOrNull { it.getShowCount() < 0 && it.getNativeAd() == null }
                if (freeSlot == null) nativeAd.destroy() else freeSlot.setNativeAd(nativeAd)
            }
        }
    }

    private val adListener by lazy {
        object : AdListener {
            override fun onAdFailed(adData: AdData) {
                synchronized(ads) {
                    ads.remove(adData)
                    adData.release()
                    loading = false
                }
            }

            override fun onAdClosed(adData: AdData) {
                synchronized(ads) {
                    ads.remove(adData)
                    adData.release()
                }
            }
        }
    }

    companion object {
        private val LOCK = Any()

        @Volatile
        private var instance: NativeAdManager? = null
        fun getInstance(): NativeAdManager {
            // Double-checked locking over the volatile field builds the instance once.
            return instance ?: synchronized(LOCK) {
                instance ?: NativeAdManager().also { instance = it }
            }
        }
    }
}
