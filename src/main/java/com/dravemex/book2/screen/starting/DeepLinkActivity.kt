/*
 * Resolves an incoming Firebase Dynamic Link, turns its item_id and UTM query parameters into a
 * JSON config stored on the session, then routes the user. handleIntent runs from initData and
 * again from onNewIntent. Every outcome ends in routeToHome, including a missing URI, a failed
 * lookup, an empty result or a parsing exception. routeToHome picks its target from shared state:
 * a running splash, a live MainActivity, or neither.
 */
package com.dravemex.book2.screen.starting

import android.content.Intent
import android.os.Bundle
import com.google.firebase.dynamiclinks.ktx.dynamicLinks
import com.google.firebase.ktx.Firebase
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.splash.SplashScreenActivity
import org.json.JSONObject

class DeepLinkActivity : BaseActivity() {

    private fun handleIntent(intent: Intent?) {
        if (intent?.data != null) {
            Firebase.dynamicLinks
                .getDynamicLink(intent)
                .addOnCompleteListener(this) { task ->
                    if (!task.isSuccessful) {
                        routeToHome()
                        return@addOnCompleteListener
                    }

                    // A successful lookup may still yield no link; that case also goes home.
                    val link = task.result?.link
                    if (link == null) {
                        routeToHome()
                        return@addOnCompleteListener
                    }

                    try {
                        val id = link.getQueryParameter("item_id")

                        // Config is written only for a non-blank item_id; otherwise any earlier
                        // session config stays as it was. Example: ?item_id=42&utm_medium=email
                        // gives {"action_from":"deeplink","item_id":"42","utm_medium":"email"}.
                        if (!id.isNullOrBlank()) {
                            val config = JSONObject()
                            config.put("action_from", "deeplink")
                            config.put("item_id", id)

                            link.getQueryParameter("utm_campaign")?.let { utmCampaign ->
                                config.put("utm_campaign", utmCampaign)
                            }
                            link.getQueryParameter("utm_content")?.let { utmContent ->
                                config.put("utm_content", utmContent)
                            }
                            link.getQueryParameter("utm_medium")?.let { utmMedium ->
                                config.put("utm_medium", utmMedium)
                            }

                            SessionManager.getInstance()?.config = config
                        }
                        routeToHome()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        routeToHome()
                    }
                }
        } else {
            routeToHome()
        }
    }

    private fun routeToHome() {
        val session = SessionManager.getInstance()
        // A running splash will continue to its next screen by itself, so this activity just
        // finishes and leaves the stored config in the session.
        if (session != null && session.isSplashRunning) {
            finish()
            return
        }

        val mainActivity = MainActivity.getActivityReference()?.get()
        if (mainActivity != null) {
            // An existing MainActivity is asked to open the pending destination only when a config
            // is stored.
            if (SessionManager.getInstance()?.config != null) {
                mainActivity.openPendingDestination()
            }
            finish()
        } else {
            val intent = Intent(this@DeepLinkActivity, SplashScreenActivity::class.java)
            // Assigning flags replaces any earlier ones, then SINGLE_TOP is added, giving NEW_TASK
            // | SINGLE_TOP.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            startActivity(intent)
            finish()
        }
    }

    override fun getLayoutId(): Int = -1

    override fun initData(data: Bundle?) {
        handleIntent(intent)
        finish()
    }

    override fun initListeners() {}

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }
}
