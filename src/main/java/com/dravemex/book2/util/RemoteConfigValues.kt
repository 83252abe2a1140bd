package com.dravemex.book2.util

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.SApplication

/**
 * Every property reads Remote Config on each access, so callers see the most recently activated
 * values and nothing is cached here.
 */
object RemoteConfigValues {
    /**
     * Ads unit id for native ad
     * Falls back to the bundled unit id, then to "test"
     */
    val nativeAdUnitId: String
        get() {
            val unitId = FirebaseRemoteConfig.getInstance().getString("ab_nt")
            // A blank value, which includes an unset key, uses the bundled unit id. "test" is used
            // only when the application instance is null.
            return if (unitId.isBlank()) SApplication.instance?.getString(R.string.ads_native) ?: "test"
            else unitId
        }

    /**
     * Ads unit id for interstitial ads
     * Falls back to the bundled unit id
     */
    val interstitialAdUnitId: String?
        get() {
            val unitId = FirebaseRemoteConfig.getInstance().getString("ab_in")
            // Unlike the native id there is no last default, so this is null when the remote value
            // is blank and the application instance is null.
            return if (unitId.isBlank()) SApplication.instance?.getString(R.string.ads_interstitial)
            else unitId
        }

    /**
     * Dynamic link url
     */
    val dynamicLinkUrl: String
        get() = FirebaseRemoteConfig.getInstance().getString("fdl_url")

    /**
     * Cover placeholder url for book
     * Falls back to a fixed image url when blank
     */
    val coverPlaceholderUrl: String
        get() {
            val url = FirebaseRemoteConfig.getInstance().getString("cover_placeholder")
            // A blank remote value uses the fixed image url below.
            return if (url.isBlank())
                "https://images.unsplash.com/photo-1474366521946-c3d4b507abf2?ixlib=rb-1.2.1&ixid=eyJhcHBfaWQiOjEyMDd9&auto=format&fit=crop&w=600&q=80"
            else url
        }

    /**
     * Maximum number of native ads in cache
     */
    val maxNativeCache: Int
        get() = FirebaseRemoteConfig.getInstance().getLong("max_nt_cache").toInt()

    /**
     * Maximum number of displayed native ads
     */
    val maxDisplayedNativeAds: Int
        get() = FirebaseRemoteConfig.getInstance().getLong("max_dis_nt").toInt()

    /**
     * Number of skips to preload interstitial ad
     */
    val preloadInterstitialSkips: Int
        get() = FirebaseRemoteConfig.getInstance().getLong("pre_l_in_sk").toInt()

    /**
     * Number of actions for interstitial ads show
     * Values that are not positive fall back to 1
     */
    val interstitialActionCount: Long
        get() {
            // An unset key reads as 0, which the next line turns into 1.
            val count = FirebaseRemoteConfig.getInstance().getLong("number_action_for_activate_interstitial_ad")
            // Zero or negative would mean showing on no action, so the lowest count is 1.
            return if (count <= 0) 1 else count
        }

    /**
     * Minimum number of actions before showing an app open ad, at least 2
     */
    val minAppOpenShowCount: Int
        get() {
            // toInt keeps only the low 32 bits, so remote values beyond the Int range wrap.
            val count = FirebaseRemoteConfig.getInstance().getLong("min_ac_show_app_op").toInt()
            // Values under 2 become 2, e.g. 0 or 1 give 2.
            return if (count < 2) 2 else count
        }

    /**
     * Scheduled number of actions before showing an app open ad, at least 2
     */
    val scheduledAppOpenShowCount: Int
        get() {
            val count = FirebaseRemoteConfig.getInstance().getLong("sch_ac_show_app_op").toInt()
            return if (count < 2) 2 else count
        }

    /**
     * Comment policy url
     */
    val commentPolicyUrl: String
        get() = FirebaseRemoteConfig.getInstance().getString("comment_policy_url")

    /**
     * Terms of Service Url
     */
    val termsOfServiceUrl: String
        get() = FirebaseRemoteConfig.getInstance().getString("term_of_service_url")

    /**
     * Privacy Policy Url
     */
    val privacyUrl: String
        get() = FirebaseRemoteConfig.getInstance().getString("privacy_url")

    /**
     * Rights Url
     */
    val rightsUrl: String
        get() = FirebaseRemoteConfig.getInstance().getString("rights_url")

    /**
     * Q&A Url
     */
    val qandaUrl: String
        get() = FirebaseRemoteConfig.getInstance().getString("q_and_a")
}
