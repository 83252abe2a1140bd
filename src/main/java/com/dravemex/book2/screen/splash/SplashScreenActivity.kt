/*
 * Shows the app version on a splash layout, then runs two Firebase steps in a chain before
 * leaving. onCreate marks the session as splash-running and asks Analytics for the app instance
 * ID. That callback stores the ID on success and calls checkAuthState, which starts a native ad
 * load and signs in anonymously. The sign-in callback stores the user's uid on success and calls
 * openNextScreen, which picks the main or onboarding screen and finishes. Each step moves on
 * whether its task succeeded or failed, and onDestroy clears the splash-running flag that the
 * deep-link and starting activities read.
 */
package com.dravemex.book2.screen.splash

import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.openfreebooks.audiobooks.R
import com.dravemex.book2.ResourceIds
import com.dravemex.book2.ads.NativeAdManager
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.common.ext.getAppName
import com.dravemex.book2.common.ext.getVersionName
import com.dravemex.book2.common.ext.setTransparentStatusBar
import com.dravemex.book2.util.AppLogger
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.onboarding.OnBoardingActivity
import java.util.Locale

class SplashScreenActivity : AppCompatActivity() {

    /**
     * FirebaseAuthProvider is passed as the initializer, so FirebaseAuth.getInstance() runs only
     * on the first getAuth call, which happens in checkAuthState.
     */
    private val authLazy = lazy(FirebaseAuthProvider)

    private fun getAuth(): FirebaseAuth = authLazy.value

    private fun openNextScreen() {
        // Onboarding state decides the destination; the finish() that follows removes the splash
        // from the back stack, so Back does not return to it.
        if (SessionManager.isOnboardingDone()) {
            startActivity(Intent(this, MainActivity::class.java))
        } else {
            startActivity(Intent(this, OnBoardingActivity::class.java))
        }
        finish()
    }

    private fun initAnalytics() {
        val analytics = FirebaseAnalytics.getInstance(this)
        analytics
            .appInstanceId
            .addOnCompleteListener(this) { task ->
                if (applicationContext == null) {
                    checkAuthState()
                    return@addOnCompleteListener
                }
                if (task.isSuccessful) {
                    val deviceId = task.result
                    AppLogger.LOGGER.log("${SplashScreenActivity::class.java.canonicalName}:initConfig:$deviceId")
                    SessionManager.getInstance()?.deviceId = deviceId
                }
                checkAuthState()
            }
    }

    private fun checkAuthState() {
        NativeAdManager.getInstance()?.loadAd()

        getAuth()
            .signInAnonymously()
            .addOnCompleteListener(this) { task ->
                if (applicationContext == null) {
                    openNextScreen()
                    return@addOnCompleteListener
                }
                if (task.isSuccessful) {
                    val result = task.result
                    val user: FirebaseUser? = result?.user
                    AppLogger.LOGGER.log("${SplashScreenActivity::class.java.canonicalName}:initFirebaseAuthConfig: $user")
                    SessionManager.getInstance()?.anonymousUid = user?.uid
                }
                openNextScreen()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTransparentStatusBar()
        setContentView(R.layout.activity_splash)

        val versionText = findViewById<TextView>(ResourceIds.versionText)
        versionText.text =
            String.format(
                Locale.getDefault(),
                getString(R.string.note_personal_app_version),
                getAppName(),
                getVersionName()
            )

        // Set before the async chain starts, so DeepLinkActivity and StartingActivity see the
        // splash as running and do not launch another one.
        SessionManager.getInstance()?.isSplashRunning = true

        initAnalytics()
    }

    override fun onDestroy() {
        SessionManager.getInstance()?.isSplashRunning = false
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
    }
}
