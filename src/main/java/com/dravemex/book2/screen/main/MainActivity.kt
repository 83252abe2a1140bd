/*
 * Hosts the app's main navigation screen and wires app-wide startup work around it. On creation it
 * stores the activity in a static weak reference, logs the installer source, starts Remote Config,
 * messaging and the ads SDK, and listens for a continue-download prompt from the downloader view
 * model. Each resume tries to open a destination held in the session config, either a book detail
 * or a request detail, logging notification or deeplink analytics first and then clearing the
 * config so it opens once. After the app-open is recorded, a Play in-app review may be requested,
 * and onStart and onStop tie a network scheduling service to visibility.
 */
package com.dravemex.book2.screen.main

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.FrameLayout
import androidx.activity.viewModels
import androidx.core.app.NotificationManagerCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.work.WorkManager
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.tasks.Task
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.ads.InterstitialManager
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.ext.getObjectOrNull
import com.dravemex.book2.common.ext.getStringOrNull
import com.dravemex.book2.common.ext.isNetworkAvailable
import com.dravemex.book2.common.ext.makeAlertDialog
import com.dravemex.book2.common.ext.makeGone
import com.dravemex.book2.common.ext.makeVisible
import com.dravemex.book2.common.ext.navigateSafely
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.util.Analytics as AnalyticsHelper
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.util.RemoteConfigValues
import com.dravemex.book2.dispatcher.KtEventDispatcher as EventDispatcher
import com.dravemex.book2.dispatcher.command.CommandAction
import com.dravemex.book2.dispatcher.command.EventObserver
import com.dravemex.book2.repository.db.DataCacheRepository
import com.dravemex.book2.screen.downloader.DownloaderViewModel
import com.dravemex.book2.services.NetworkSchedulerService
import com.dravemex.book2.worker.BookWorkScheduler as WorkerHelper
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay
import org.json.JSONObject

class MainActivity : BaseActivity() {

    companion object {
        /**
         * Holds the live instance without keeping it from being collected; set in preInit and
         * cleared and nulled in onDestroy, so callers must handle both a null reference and a
         * cleared one.
         */
        private var activityReference: WeakReference<MainActivity>? = null

        fun getActivityReference(): WeakReference<MainActivity>? {
            return activityReference
        }
    }

    private val downloaderViewModel: DownloaderViewModel by viewModels()
    private val mainViewModel: MainViewModel by viewModels()

    // ===== Listener điều hướng =====
    private val navDestinationListener by lazy {
        // The bottom player frame is hidden only on the fragment_main destination and shown on
        // every other one; the property is lazy so the add in initListeners and the remove in
        // onDestroy use the same listener instance, which removal needs.
        NavController.OnDestinationChangedListener { _, destination, _ ->
            if (destination.id == R.id.fragment_main) {
                findViewById<FrameLayout>(ResourceIds.bottom_player_controller_frame).makeGone()
            } else {
                findViewById<FrameLayout>(ResourceIds.bottom_player_controller_frame).makeVisible()
            }
        }
    }

    override fun getLayoutId(): Int = R.layout.activity_main

    override fun preInit() {
        // Published to the companion so getActivityReference can reach this instance until
        // onDestroy clears it.
        activityReference = WeakReference(this)
        recordInstallerSource()
    }

    override fun initListeners() {
        // Only the continue-download action opens the dialog; any other alert action is ignored
        // here.
        downloaderViewModel.alert.observe(this, EventObserver {
            if (it.getAction() == CommandAction.SHOW_ALERT_PROMPT_CONTINUE_DOWNLOAD) {
                showContinueDownloadDialog()
            }
        })

        downloaderViewModel.checkDownloadItemOnQueue()
        // pruneWork removes finished WorkManager records; it runs again in onDestroy.
        WorkManager.getInstance(this).pruneWork()

        mainViewModel.fetchUserProfile()

        // The cast throws if nav_host_fragment is missing or is not a NavHostFragment.
        val nav = supportFragmentManager.findFragmentById(ResourceIds.nav_host_fragment) as NavHostFragment
        nav.navController.addOnDestinationChangedListener(navDestinationListener)

        // launchWhenResumed suspends the block until the activity is resumed; the rating check
        // runs only after appOpened returns and a further one-second delay.
        lifecycleScope.launchWhenResumed {
            DataCacheRepository.getInstance()?.appOpened()
            delay(1000)
            promptRatingIfEligible()
        }
    }

    override fun initData(savedInstanceState: Bundle?) {
        initRemoteConfigAndMessaging()
        // The callback logs each mediation adapter's description and latency, then preloads an
        // interstitial; the !! relies on every key taken from adapterStatusMap having a value in
        // that same map.
        MobileAds.initialize(this) { status ->
            for (adapter in status.adapterStatusMap.keys) {
                val adapterStatus = status.adapterStatusMap[adapter]
                val description = adapterStatus!!.description
                val latency = adapterStatus.latency
                AppLogger.debug(
                    String.format("Adapter name: %s, Description: %s, Latency: %d", adapter, description, latency)
                )
            }
            // Here this is the activity, since the lambda has no receiver of its own; the ad
            // manager gets only a weak reference to it.
            InterstitialManager.preloadIfAllowed(WeakReference(this))
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
    }

    override fun onResume() {
        super.onResume()

        // Deferred until resumed, and openPendingDestination checks RESUMED again itself, so
        // navigation is only attempted in that state.
        lifecycleScope.launchWhenResumed {
            openPendingDestination()
        }
    }

    override fun openPendingDestination() {
        try {
            // Both guards return without clearing config, so a pending destination survives until
            // a call made while resumed sees it.
            if (SessionManager.getInstance()?.config == null) return
            if (lifecycle.currentState != Lifecycle.State.RESUMED) return

            val config = SessionManager.getInstance()!!.config!!
            // item_id takes priority: for example {item_id: "42", request_id: "7"} opens the book
            // detail with book_id 42, and request_id is dropped when config is nulled.
            val bookId = config.getStringOrNull("item_id")

            if (!bookId.isNullOrBlank()) {
                logIntentAnalytics(config)
                val bundle = bundleOf("book_id" to bookId)
                navigateSafely(R.id.action_open_book_detail_fragment, bundle)
                // Nulling config after navigating makes the destination open once; the next
                // onResume returns at the first guard.
                SessionManager.getInstance()!!.config = null
                return // ✅ thành công
            }

            val requestId = config.getStringOrNull("request_id")
            if (!requestId.isNullOrBlank()) {
                logIntentAnalytics(config)
                this.navigateSafely(
                    R.id.action_open_book_request_detail,
                    bundleOf("request_id" to requestId)
                )
                SessionManager.getInstance()!!.config = null
                return // ✅ thành công
            }
            // A config with neither id still has its analytics logged and is cleared, so it is not
            // logged again on the next resume.
            logIntentAnalytics(config)
            SessionManager.getInstance()!!.config = null
        } catch (e: Exception) {
            // An exception thrown before config is nulled leaves it in place, so the next resume
            // tries again.
            AnalyticsHelper.logException(e)
        }
    }

    override fun onStart() {
        super.onStart()
        try {
            // Started on every onStart and stopped in onStop, so this activity keeps the service
            // running only while visible; a failure to start is logged and not rethrown.
            startService(Intent(this, NetworkSchedulerService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
            AnalyticsHelper.logException(e)
        }
    }

    override fun onStop() {
        try {
            stopService(Intent(this, NetworkSchedulerService::class.java))
        } catch (e: Exception) {
            e.printStackTrace()
            AnalyticsHelper.logException(e)
        }
        super.onStop()
    }

    // ===== Installer source =====
    private fun recordInstallerSource() {
        // The installer is counted as expected only if it is one of these two package names; any
        // other or missing installer is also logged as an installation failure.
        val installerPackages = listOf("com.android.vending", "com.google.android.feedback")
        // getInstallerPackageName is tried first; on API 30 (R) and above getInstallSourceInfo is
        // the fallback when it gives null or blank.
        var source = packageManager.getInstallerPackageName(packageName)
        if (source.isNullOrBlank() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            source = packageManager.getInstallSourceInfo(packageName).installingPackageName
        }
        AnalyticsHelper.logInstallationSource(source)
        AppLogger.debug("-------->>>>packageInstaller-->: $source")

        if (source.isNullOrBlank() || !installerPackages.contains(source)) {
            AnalyticsHelper.logInstallationFailure(source)
        }
    }

    // ===== Rating =====
    private fun promptRatingIfEligible() {
        // All four conditions must hold. appOpenCount must reach minAppOpenShowCount and be a multiple
        // of scheduledAppOpenShowCount. For example, with 5 and 3 the prompt is eligible at 6, 9,
        // 12 and so on.
        if (SessionManager.getInstance()?.isRatingPromptShown == false &&
            SessionManager.getInstance()!!.lastUserRate < 4 &&
            SessionManager.getInstance()!!.appOpenCount >= RemoteConfigValues.minAppOpenShowCount &&
            SessionManager.getInstance()!!.appOpenCount % RemoteConfigValues.scheduledAppOpenShowCount == 0
        ) {
            // isRatingPromptShown is set before the review request, so the prompt is not offered again even
            // if the request fails.
            SessionManager.getInstance()?.isRatingPromptShown = true
            // The review is a chain of async steps: requestReviewFlow, then launchReviewFlow on
            // success, then onReviewFlowComplete.
            AnalyticsHelper.log("request_rating_app")

            val manager: ReviewManager = ReviewManagerFactory.create(this)
            val request = manager.requestReviewFlow()
            request.addOnCompleteListener { task ->
                onReviewTaskComplete(manager, task)
            }
        }
    }

    private fun onReviewTaskComplete(
        manager: ReviewManager,
        task: com.google.android.play.core.tasks.Task<ReviewInfo>
    ) {
        // Only a successful request yields a ReviewInfo; on failure the exception is logged and no
        // review UI is shown.
        if (task.isSuccessful) {
            showRatingApp(manager, task.result)
        } else {
            AnalyticsHelper.log("request_rating_app_fail")
            task.exception?.let { AnalyticsHelper.logException(it) }
        }
    }

    private fun showRatingApp(
        manager: ReviewManager,
        reviewInfo: ReviewInfo
    ) {
        AnalyticsHelper.log("show_rating_app")
        val flow = manager.launchReviewFlow(this@MainActivity, reviewInfo)
        flow.addOnCompleteListener {
            onReviewFlowComplete(it)
        }
    }

    private fun onReviewFlowComplete(task: com.google.android.play.core.tasks.Task<Void>) {
        // The event name embeds the boolean, giving show_rating_complete_true or
        // show_rating_complete_false.
        AnalyticsHelper.log("show_rating_complete_${task.isSuccessful}")

        // The coroutine is launched only while the activity is neither destroyed nor finishing.
        if (!isDestroyed && !isFinishing) {
            // Cần lifecycleScope để gọi suspend
            lifecycleScope.launchWhenResumed {
                // The value read from the session is persisted through DataCacheRepository and
                // written back to the session; with no session it falls back to 1 and the session
                // write is skipped.
                val lastUserRate = SessionManager.getInstance()?.lastUserRate ?: 1
                DataCacheRepository.getInstance()?.setLastUserRate(lastUserRate)
                SessionManager.getInstance()?.lastUserRate = lastUserRate
            }
        }
    }

    // ===== Remote Config / Messaging / Install ID =====
    private fun initRemoteConfigAndMessaging() {
        val remoteConfig = FirebaseRemoteConfig.getInstance()
        // Remote Config fetches from the server at most once per hour; a fetch within 3600 seconds
        // of the last one uses cached values.
        val settings = FirebaseRemoteConfigSettings.Builder()
            .setMinimumFetchIntervalInSeconds(3600)
            .build()

        // fetchAndActivate runs only after the settings are applied, so the hourly interval
        // governs that fetch; listeners bound to this activity are dropped when it stops.
        remoteConfig.setConfigSettingsAsync(settings).addOnCompleteListener(this) { task ->
            onRemoteConfigFetched(task)
        }

        // FCM topic
        FirebaseMessaging.getInstance()
            .subscribeToTopic(packageName)

        // The installation ID is logged as a pseudo ID; a failed task goes to Crashlytics and
        // nothing is logged.
        FirebaseInstallations.getInstance().id.addOnCompleteListener(this) { task ->
            onInstallationIdReady(task)
        }

        FirebaseMessaging.getInstance().token.addOnCompleteListener(this) { task ->
            onFcmTokenReady(task)
        }
    }

    private fun onRemoteConfigFetched(task: Task<Void>) {
        // Called whether or not applying the settings succeeded; the task is not inspected.
        FirebaseRemoteConfig.getInstance().fetchAndActivate()
    }

    private fun onInstallationIdReady(task: Task<String>) {
        if (!task.isSuccessful) {
            task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            return
        }
        val pseudoId = task.result
        AnalyticsHelper.logPseudoId(pseudoId)
    }

    private fun onFcmTokenReady(task: Task<String>) {
        if (!task.isSuccessful) {
            task.exception?.let { FirebaseCrashlytics.getInstance().recordException(it) }
            return
        }
        val token = task.result
        // The FCM token is passed to the view model; a failed token task records the exception and
        // registers nothing.
        mainViewModel.addDeviceToken(token)
    }

    // ===== Download dialogs =====
    private fun showContinueDownloadDialog() {
        // Without a network the dialog is skipped and download state is left untouched.
        if (isNetworkAvailable()) {
            AnalyticsHelper.log("al_continue_download_on_start")
            // Not cancelable, so the user must pick yes or no; both clear the stored download
            // state, and only yes starts the download worker.
            makeAlertDialog()
                .setTitle(title)
                .setMessage(getString(R.string.alert_message_continue_download))
                .setNegativeButton(getString(R.string.alert_no)) { _, _ ->
                    onContinueDownloadDeclined()
                }
                .setPositiveButton(getString(R.string.alert_yes)) { _, _ ->
                    onContinueDownloadAccepted()
                }
                .setCancelable(false)
                .show()
        }
    }

    private fun onContinueDownloadDeclined() {
        AnalyticsHelper.log("al_continue_download_on_start_no")
        downloaderViewModel.clearAllDownloadState()
    }

    private fun onContinueDownloadAccepted() {
        AnalyticsHelper.log("al_continue_download_on_start_ok")
        downloaderViewModel.clearAllDownloadState()
        WorkerHelper.startDownloadWorker()
    }

    // ===== Analytics theo intent =====
    private fun logIntentAnalytics(config: JSONObject) {
        // Notification opens log a campaign-specific event only when utm_medium is also
        // notification, then always log cs_notification_opened with the raw values; deeplinks log
        // cs_deeplink_opened; any other action_from logs nothing.
        if (config.getObjectOrNull("action_from") == "notification") {
            val campaign = config.getObjectOrNull("utm_campaign")
            val medium = config.getObjectOrNull("utm_medium")
            if (medium == "notification") {
                when (campaign) {
                    "resume_listening" -> {
                        // Only resume_listening passes item_id; campaigns other than these two log
                        // no specific event.
                        AnalyticsHelper.log("open_resume_calling_notification", itemId = config.getStringOrNull("item_id"))
                    }
                    "long_time_no_see" -> {
                        AnalyticsHelper.log("open_long_time_no_see_notification")
                    }
                }
            }

            FirebaseAnalytics.getInstance(this).logEvent(
                "cs_notification_opened",
                bundleOf(
                    "message_id" to config.getObjectOrNull("messageId"),
                    "sent_time" to config.getObjectOrNull("sentTime"),
                    "utm_campaign" to campaign,
                    "utm_source" to config.getObjectOrNull("utm_source"),
                    "utm_medium" to medium,
                    "utm_content" to config.getObjectOrNull("utm_content")
                )
            )
        } else if (config.getObjectOrNull("action_from") == "deeplink") {
            FirebaseAnalytics.getInstance(this).logEvent(
                "cs_deeplink_opened",
                bundleOf(
                    "utm_campaign" to config.getObjectOrNull("utm_campaign"),
                    "utm_source" to config.getObjectOrNull("utm_source"),
                    "utm_content" to config.getObjectOrNull("utm_content"),
                    "utm_medium" to config.getObjectOrNull("utm_medium")
                )
            )
        }
    }

    override fun onDestroy() {
        // On destroy the notification with this id is cancelled, all downloads are stopped and
        // finished work records are pruned.
        NotificationManagerCompat.from(this).cancel(110212)
        WorkerHelper.stopAllDownloads()
        WorkManager.getInstance(this).pruneWork()
        // Cleared and nulled so getActivityReference returns null afterwards.
        activityReference?.clear()
        activityReference = null
        EventDispatcher.clear()

        val nav = supportFragmentManager.findFragmentById(ResourceIds.nav_host_fragment) as NavHostFragment
        // Removed with the same lazy instance that initListeners added.
        nav.navController.removeOnDestinationChangedListener(navDestinationListener)
        super.onDestroy()
    }
}
