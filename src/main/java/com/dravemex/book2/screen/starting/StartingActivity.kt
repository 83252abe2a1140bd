/*
 * Receives launches that carry notification extras. It stores their payload as the session config,
 * tagged with action_from "notification", then decides whether to start the splash and finishes.
 * preInit hands the launch intent to handleIntent, which parses the extras when present and always
 * calls routeAndFinish.
 */
package com.dravemex.book2.screen.starting

import android.content.Intent
import android.os.Bundle
import com.dravemex.book2.booklist.BaseActivity
import com.dravemex.book2.common.session.SessionManager
import com.dravemex.book2.util.Analytics
import com.dravemex.book2.notification.bundleToJson
import com.dravemex.book2.screen.main.MainActivity
import com.dravemex.book2.screen.splash.SplashScreenActivity
import org.json.JSONObject

class StartingActivity : BaseActivity() {

    private fun handleIntent(intent: Intent?) {
        val extras = intent?.extras
        if (extras != null) {
            handleNotificationData(extras)
        }
        routeAndFinish()
    }

    private fun handleNotificationData(extras: Bundle) {
        var data: JSONObject? = null
        try {
            // "nof_data" carries the payload as JSON text; otherwise the extras themselves are converted
            if (extras.containsKey("nof_data")) {
                // If getString returns null, the !! throws; that case, like invalid JSON, is
                // caught and logged, and leaves data null, so the session config is not touched.
                data = JSONObject(extras.getString("nof_data")!!)
            } else {
                data = extras.bundleToJson()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Analytics.logException(e)
        }
        if (data == null) return
        // The source tag is added last, so it overrides any action_from key in the payload.
        // Example: nof_data {"id":7} becomes {"id":7,"action_from":"notification"}.
        data.put("action_from", "notification")
        SessionManager.getInstance()?.config = data
    }

    private fun routeAndFinish() {
        // The splash is started only when it is not already running and no MainActivity instance
        // is alive. Either way, this activity finishes.
        if (SessionManager.getInstance()?.isSplashRunning != true) {
            if (MainActivity.getActivityReference()?.get() == null) {
                startActivity(Intent(this@StartingActivity, SplashScreenActivity::class.java))
            }
        }
        finish()
    }

    override fun preInit() {
        handleIntent(intent)
    }

    override fun getLayoutId(): Int = -1

    override fun initListeners() {}

    override fun initData(data: Bundle?) {}
}
