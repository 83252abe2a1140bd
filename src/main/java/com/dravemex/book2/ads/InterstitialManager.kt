package com.dravemex.book2.ads

import androidx.activity.ComponentActivity
import androidx.lifecycle.h_2
import androidx.lifecycle.p
import com.google.android.gms.ads.a0.a
import com.google.android.gms.ads.a0.b
import com.google.android.gms.ads.f_2
import com.google.android.gms.ads.l_2
import com.google.android.gms.ads.m_2
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.RemoteConfigValues
import java.lang.ref.WeakReference
import java.util.Date

object InterstitialManager {
    private val MIN_INTERVAL_MS = 10_000L
    private var interstitialAd: a? = null
    private var loading = false
    private var lastFailTime = 0L
    // Number of upcoming show requests that are skipped before an ad is shown again.
    private var remainingShows = 0

    /**
     * Active means the state is STARTED or RESUMED.
     */
    fun isLifecycleActive(lifecycle: h_2) = lifecycle.b().let {
        it == h_2.c.STARTED || it == h_2.c.RESUMED
    }

    private fun <T : ComponentActivity> loadAd(wSubscription: WeakReference<T>) {
        // Set before the request, so showIfAllowed and showOrLoad don't start a second load.
        loading = true
        val adRequest = f_2.a().c()
        a.a(
            wSubscription.get()!!,
            RemoteConfigValues.instance.getInterstitialAdUnitId()!!,
            adRequest,
            object : b() {
                override fun a(adError: m_2) {
                    loading = false
                    // The failure time makes isCooldownOver block reloading for MIN_INTERVAL_MS.
                    lastFailTime = Date().time
                }

                override fun b(ad: a) {
                    loading = false
                    interstitialAd = ad
                }
            }
        )
    }

    private fun isCooldownOver(): Boolean {
        val now = Date().time
        // For example, a failure at 5000 and now 12000 is 7000 ms, so loading waits until 15000.
        return lastFailTime <= 0 || now - lastFailTime >= MIN_INTERVAL_MS
    }

    private fun <T : ComponentActivity> tryShowLoaded(
        wSubscription: WeakReference<T>,
        handle: (Int) -> Unit
    ): Boolean {
        // With nothing ready to show, the caller's handle still runs at once.
        if (interstitialAd == null || loading) {
            handle(1)
            return false
        }
        interstitialAd!!.d(wSubscription.get()!!)
        interstitialAd!!.b(object : l_2() {
            override fun a() {
                super.a()
                try {
                    interstitialAd?.b(null)
                    val activity = wSubscription.get() ?: return
                    if (activity.isDestroyed || activity.isFinishing || activity.isRestricted) {
                        return
                    }
                    val lifecycle = activity.lifecycle
                    // handle is called directly only while the lifecycle is active.
                    if (isLifecycleActive(lifecycle)) {
                        handle(1)
                    } else {
                        p.a(activity).i { handle(1) }
                    }
                    // The ad is cleared first, so showIfAllowed can preload the next one.
                    interstitialAd = null
                    if (!loading) showIfAllowed(wSubscription)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Analytics.logException(e)
                }
            }

            override fun b(adError: com.google.android.gms.ads.a) {
                super.b(adError)
                handle(1)
                // Same as after closing: clear the ad so a new one can preload.
                interstitialAd = null
                if (!loading) showIfAllowed(wSubscription)
            }

            override fun c() {
                super.c()
            }

            override fun d() {
                super.d()
            }
        })
        return true
    }

    private fun <T : ComponentActivity> showOrLoad(
        wSubscription: WeakReference<T>,
        handle: (Int) -> Unit
    ) {
        // Whether or not an ad was shown, a preload is tried unless one is already loading.
        tryShowLoaded(wSubscription, handle)
        if (loading) return
        showIfAllowed(wSubscription)
    }

    fun <T : ComponentActivity> showIfAllowed(wActivity: WeakReference<T>) {
        // No preload while more skips remain than the configured threshold.
        if (remainingShows > RemoteConfigValues.instance.getPreloadInterstitialSkips()) return
        val activity = wActivity.get() ?: return
        if (activity.isDestroyed || activity.isFinishing || activity.isRestricted) return
        if (loading) return
        if (interstitialAd != null) return
        if (!isCooldownOver()) return
        // The failure time is cleared, so the cooldown passes until the next failure.
        lastFailTime = 0
        loadAd(wActivity)
    }

    fun <T : ComponentActivity> showAd(wActivity: WeakReference<T>, handle: (Int) -> Unit) {
        showAdInternal(wActivity, false, handle)
    }

    fun <T : ComponentActivity> showAdInternal(
        wActivity: WeakReference<T>,
        force: Boolean,
        handle: (Int) -> Unit
    ) {
        val activity = wActivity.get()
        if (activity == null) {
            handle(1)
            return
        }
        if (activity.isDestroyed || activity.isFinishing || activity.isRestricted) {
            handle(1)
            return
        }
        // A skipped request counts down, preloads, and lets the caller continue.
        if (remainingShows > 0 && !force) {
            remainingShows -= 1
            showIfAllowed(wActivity)
            handle(1)
            return
        }
        // For example, an action count of 3 sets 2, so two requests are skipped and the third
        // shows. force neither uses nor resets the counter.
        if (!force) remainingShows = RemoteConfigValues.instance.getInterstitialActionCount()
            .toInt() - 1
        showOrLoad(wActivity, handle)
    }
}
