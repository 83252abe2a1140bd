/*
 * Keeps at most one loaded interstitial ad for the whole app and decides, for each show request,
 * whether to skip it, show the ad, or start a load. showAdInternal checks the activity, then
 * either spends a skip or resets the skip count from remote config, and showOrLoad tries
 * tryShowLoaded before preloading through preloadIfAllowed. The shared fields loading,
 * interstitialAd and lastFailTime allow only one load at a time and block loads for 10 seconds
 * after a failure. The caller's handle is called with 1 to let its flow continue, whether or not
 * an ad appeared.
 */
package com.dravemex.book2.ads

import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.util.RemoteConfigValues
import java.lang.ref.WeakReference
import java.util.Date

object InterstitialManager {
    /**
     * How long preloadIfAllowed waits after a failed load before it requests again.
     */
    private val MIN_INTERVAL_MS = 10_000L
    private var interstitialAd: InterstitialAd? = null
    private var loading = false
    private var lastFailTime = 0L
    // Number of upcoming show requests that are skipped before an ad is shown again.
    private var remainingSkips = 0

    /**
     * True only in STARTED or RESUMED, the states where the dismissal callback may run handle at
     * once.
     */
    fun isLifecycleActive(lifecycle: Lifecycle) = lifecycle.currentState.let {
        it == Lifecycle.State.STARTED || it == Lifecycle.State.RESUMED
    }

    private fun <T : ComponentActivity> loadAd(wActivity: WeakReference<T>) {
        // Set before the request, so preloadIfAllowed and showOrLoad don't start a second load.
        loading = true
        val adRequest = AdRequest.Builder().build()
        // The activity and the ad unit id are asserted non-null. Both callbacks clear loading, and
        // a failure stamps lastFailTime to start the cooldown.
        InterstitialAd.load(
            wActivity.get()!!,
            RemoteConfigValues.interstitialAdUnitId!!,
            adRequest,
            object : InterstitialAdLoadCallback() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    loading = false
                    lastFailTime = Date().time
                }

                override fun onAdLoaded(ad: InterstitialAd) {
                    loading = false
                    interstitialAd = ad
                }
            }
        )
    }

    private fun isCooldownOver(): Boolean {
        val now = Date().time
        // Example: a failure at t=0 blocks loads until t=10000 ms. A lastFailTime of 0 means no
        // failure is pending.
        return lastFailTime <= 0 || now - lastFailTime >= MIN_INTERVAL_MS
    }

    private fun <T : ComponentActivity> tryShowLoaded(
        wActivity: WeakReference<T>,
        handle: (Int) -> Unit
    ): Boolean {
        // When no ad is ready, or one is still loading, the caller continues at once without an
        // ad.
        if (interstitialAd == null || loading) {
            handle(1)
            return false
        }
        interstitialAd!!.show(wActivity.get()!!)
        // The callback is attached to the ad just shown and reports when that ad goes away.
        interstitialAd!!.setFullScreenContentCallback(object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                super.onAdDismissedFullScreenContent()
                try {
                    interstitialAd?.setFullScreenContentCallback(null)
                    val activity = wActivity.get() ?: return
                    // When the activity is gone, this returns without calling handle or clearing
                    // the ad.
                    if (activity.isDestroyed || activity.isFinishing || activity.isRestricted) {
                        return
                    }
                    val lifecycle = activity.lifecycle
                    if (isLifecycleActive(lifecycle)) {
                        handle(1)
                    } else {
                        // An activity that is only created or paused gets handle deferred until it
                        // resumes.
                        activity.lifecycleScope.launchWhenResumed { handle(1) }
                    }
                    // The ad is cleared first, so preloadIfAllowed can preload the next one.
                    interstitialAd = null
                    if (!loading) preloadIfAllowed(wActivity)
                } catch (e: Exception) {
                    e.printStackTrace()
                    Analytics.logException(e)
                }
            }

            override fun onAdFailedToShowFullScreenContent(adError: com.google.android.gms.ads.AdError) {
                super.onAdFailedToShowFullScreenContent(adError)
                handle(1)
                // Clearing the failed ad lets preloadIfAllowed request a fresh one.
                interstitialAd = null
                if (!loading) preloadIfAllowed(wActivity)
            }

            override fun onAdImpression() {
                super.onAdImpression()
            }

            override fun onAdShowedFullScreenContent() {
                super.onAdShowedFullScreenContent()
            }
        })
        return true
    }

    private fun <T : ComponentActivity> showOrLoad(
        wActivity: WeakReference<T>,
        handle: (Int) -> Unit
    ) {
        // Whether or not the ad was shown, a preload follows unless a load is running;
        // preloadIfAllowed itself returns early while an ad is still held.
        tryShowLoaded(wActivity, handle)
        if (loading) return
        preloadIfAllowed(wActivity)
    }

    fun <T : ComponentActivity> preloadIfAllowed(wActivity: WeakReference<T>) {
        // Preloads only once the skips still to spend are at most the remote
        // preloadInterstitialSkips. For example, with a limit of 1, nothing loads while 2 skips
        // remain.
        if (remainingSkips > RemoteConfigValues.preloadInterstitialSkips) return
        val activity = wActivity.get() ?: return
        if (activity.isDestroyed || activity.isFinishing || activity.isRestricted) return
        if (loading) return
        if (interstitialAd != null) return
        if (!isCooldownOver()) return
        // The cooldown has passed, so the fail stamp is cleared before the new request.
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
        // Example: with interstitialActionCount 3, a shown request sets remainingSkips to 2. The
        // next two requests are skipped (2 to 1, then 1 to 0), and the fourth shows again.
        if (remainingSkips > 0 && !force) {
            remainingSkips -= 1
            preloadIfAllowed(wActivity)
            handle(1)
            return
        }
        // A forced request bypasses the skips and leaves the count unchanged.
        if (!force) remainingSkips = RemoteConfigValues.interstitialActionCount
            .toInt() - 1
        showOrLoad(wActivity, handle)
    }
}
